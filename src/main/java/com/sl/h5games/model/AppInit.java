/*
 * Holds the init reply data that Gson fills from the reply's data object, using these field names
 * as keys.
 */
package com.sl.h5games.model;

/** The data of the init reply. */
public class AppInit {
    private int status;
    private String url;
    private String start_img;
    private int start_time;

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getStart_img() {
        return start_img;
    }

    public int getStart_time() {
        return start_time;
    }
}
