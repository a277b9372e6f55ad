/*
 * Unchecked exception that carries a numeric status, such as 503, with its message.
 */
package com.rentavo.its.bridge.http;

public final class BridgeException extends RuntimeException {
    public final int status;

    public BridgeException(int status, String message) {
        super(message);
        this.status = status;
    }
}
