/*
 * Checked exception holding just a message string, handed unchanged to Exception.
 */
package com.ixrorix.txdw.texture2;

public class FormatException extends Exception{

    public FormatException(String message) {
        super(message);
    }
}
