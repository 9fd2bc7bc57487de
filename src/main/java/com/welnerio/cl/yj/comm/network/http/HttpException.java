/*
 * The message is the code and the text joined by a space: 404 with Not Found gives "404 Not
 * Found", while getCode returns 404 alone.
 */
package com.welnerio.cl.yj.comm.network.http;

/**
 * A reply whose HTTP status was not 200; carries the status code and message.
 */
public class HttpException extends Exception {
    private final int code;

    public HttpException(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
