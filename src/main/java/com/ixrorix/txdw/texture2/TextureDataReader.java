package com.ixrorix.txdw.texture2;

/**
 * Each getter maps the same format codes 0–4 to its own set of encodings. When useMipmaps is
 * set, the mipmapped variant is used instead of the single-level one.
 */
public class TextureDataReader {
    private int format;
    private boolean useRle,useMipmaps;
    private String platform;
    private int width;
    private int height;


    public  TextureDataReader(int format,boolean useRle,boolean useMipmaps,String platform,int width,int height){
        this.format = format;
        this.useRle = useRle;
        this.useMipmaps = useMipmaps;
        this.platform = platform;
        this.width = width;
        this.height = height;
    }

    /**
     * For a code outside 0–4 no case matches. The one-byte placeholder is then returned, and the
     * format name stays empty.
     */
    public byte[] getDxtData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        String format = "";
        switch (this.format){
            case 1: bData = this.useMipmaps ? encoder.encodeDxt1Mipmaps() : encoder.encodeDxt1(); format = "DXT1";break;
            case 0: bData = this.useMipmaps ? encoder.encodeDxt5Mipmaps() : encoder.encodeDxt5(); format = "DXT5";break;
            case 2: bData = this.useMipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444();format = "RGBA4444";   break;
            case 4: bData = this.useMipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888();format = "RGBA8888"; break;
            case 3: bData = this.useMipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565();format = "RGB565"; break;
        }
        //with useRle, SA textures larger than 32x32 get run-length compressed
        if(this.useRle && this.platform.equals("SA") && width > 32 && height > 32){
            // Both sides must exceed 32, so a 64x32 texture stays uncompressed. platform must be
            // non-null whenever useRle is true, because equals is called on it.
            bData = TextureFileOps.compressRunLength(bData,format);
        }
        return bData;
    }
    /**
     * Thumb data is never run-length compressed. Unknown codes fall through default to RGBA8888,
     * unlike in getDxtData.
     */
    public byte[] getDxtThumbData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        switch (this.format){

            case 1: bData = encoder.encodeDxt1Thumb(); break;
            case 0: bData = encoder.encodeDxt5Thumb(); break;
            case 2: bData = encoder.encodeRgba4444Thumb(); break;
            case 4: default: bData = encoder.encodeRgba8888Thumb(); break;
            case 3: bData = encoder.encodeRgb565Thumb(); break;
        }

        return bData;
    }
    /**
     * Here code 1 yields ETC1, and codes 0 and 2 both yield RGBA4444.
     */
    public byte[] getEtcData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        String format = "";
        switch (this.format){

            case 1: bData = this.useMipmaps ? encoder.encodeEtc1Mipmaps() : encoder.encodeEtc1();  format = "ETC1"; break;
            case 0: case 2: bData = this.useMipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444(); format = "RGBA4444";break;
            case 4: bData = this.useMipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888(); format = "RGBA8888";break;
            case 3: bData = this.useMipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565();format = "RGB565"; break;
        }

        //with useRle, SA textures larger than 32x32 get run-length compressed
        if(this.useRle && this.platform.equals("SA") && width > 32 && height > 32){
            bData = TextureFileOps.compressRunLength(bData,format);
        }
        return bData;
    }
    /**
     * This is the thumb form of the getEtcData mapping. Unknown codes default to RGBA8888.
     */
    public byte[] getEtcThumbData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        switch (this.format){
            case 1: bData = encoder.encodeEtc1Thumb(); break;
            case 0: case 2: bData = encoder.encodeRgba4444Thumb(); break;
            case 4: default: bData = encoder.encodeRgba8888Thumb(); break;
            case 3: bData = encoder.encodeRgb565Thumb(); break;
        }
        return bData;
    }
    /**
     * Codes 0 and 1 both use the PVR2 encoders, labelled PVRTC4 for the run-length step.
     */
    public byte[] getPvrData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        String format = "";
        switch (this.format){
            case 2: bData = this.useMipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444(); format = "RGBA4444";   break;
            case 4: bData = this.useMipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888();  format = "RGBA8888";break;
            case 3: bData = this.useMipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565();   format = "RGB565";break;
            case 1: bData = this.useMipmaps ? encoder.encodePvr2Mipmaps() : encoder.encodePvr2();  format = "PVRTC4"; break;
            case 0: bData = this.useMipmaps ? encoder.encodePvr2Mipmaps() : encoder.encodePvr2();  format = "PVRTC4";break;
        }

        //with useRle, SA textures larger than 32x32 get run-length compressed
        if(this.useRle && this.platform.equals("SA") && this.width > 32 && this.height > 32){
            bData = TextureFileOps.compressRunLength(bData,format);
        }
        return bData;
    }
    /**
     * This is the thumb form of the getPvrData mapping. Unknown codes default to RGBA8888.
     */
    public byte[] getPvrThumbData(TextureEncoder encoder){
        byte[] bData = new byte[1];
        switch (this.format){
            case 1: bData = encoder.encodePvr2Thumb(); break;
            case 0: bData = encoder.encodePvr2Thumb();break;
            case 2: bData = encoder.encodeRgba4444Thumb(); break;
            case 4: default: bData = encoder.encodeRgba8888Thumb(); break;
            case 3: bData = encoder.encodeRgb565Thumb(); break;
        }
        return bData;
    }
}
