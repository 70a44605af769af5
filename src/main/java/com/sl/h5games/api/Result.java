package com.sl.h5games.api;

/** Envelope of every app server reply: {"code":..., "msg":"...", "data":{...}}. */
public class Result<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
