/*
 * Checked exception that pairs a message with an integer error code for SDK callbacks.
 */
package com.solvevia.vietidsdk;

public class VietIdException extends Exception {
    private int errorCode;

    public VietIdException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
