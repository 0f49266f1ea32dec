/*
 * Checked failure for malformed payloads, rejected parameters and reply timeouts.
 */
package com.pelriro.deepsdk.protocol.exception;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
