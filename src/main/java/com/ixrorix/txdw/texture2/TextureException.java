/*
 * A checked exception that carries only a message.
 */
package com.ixrorix.txdw.texture2;

public class TextureException extends Exception {
    public TextureException(String message) {
        super(message);
    }
}
