/*
 * Checked exception with only a message, handed to listener error callbacks.
 */
package com.milatro.exception;

public class MilatroError extends Exception {
    public MilatroError(String message) {
        super(message);
    }
}
