/*
 * Integer codes that make copyChunks read a texture's DXT, ETC or PVR offset and size.
 */
package com.ixrorix.txdw.texture2;

public class CopyMode {
    public static int modeDxt = 1;
    public static int modeEtc = 2;
    public static int modePvr = 3;
}
