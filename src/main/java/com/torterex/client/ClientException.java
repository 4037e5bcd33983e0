package com.torterex.client;

/**
 * A failure reported by the engine or found by the client, with its code (see the codes in API).
 */
public class ClientException extends Exception {

    private final int code;

    public ClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ClientException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
