package com.sl.h5games.api;

/** Envelope of every app server reply: {"msg":"...", "data":{...}} (the code it also carries is not read). */
public class Result<T> {
    /**
     * Named msg to match the JSON key that Gson fills.
     */
    private String msg;
    private T data;

    public String getMessage() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
