/*
 * Checked exception for this program, built from another exception, a message, or a message with
 * its cause.
 */
package com.calrorel;

public class CalrorelException extends Exception {

    public CalrorelException(Exception e) {
        super(e);
    }

    public CalrorelException(String message) {
        super(message);
    }

    public CalrorelException(String message, Throwable cause) {
        super(message, cause);
    }

}
