/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.ixrorix.txdw.texture2;

public class DecodeException extends Exception{

    public DecodeException(String message) {
        super(message);
    }
}
