/*
 * Holds the init request fields. Timestamp, open count and sign are fixed at construction, while
 * device fields are read through a DeviceBean and the sub-agent is read from Constant.
 */
package com.sl.h5games.model;

import com.sl.h5games.Constant;

/** The fields of the init request. */
public class AppInfo {
    /** Client platform sent as "from". */
    public static final String FROM_ANDROID = "android";
    private final long timestamp;
    private final int open_cnt;
    private final String sign;
    /**
     * Starts as a DeviceBean with all-empty strings, so the device getters return empty strings
     * rather than null until setDevice is called.
     */
    private DeviceBean device = new DeviceBean();

    public AppInfo(long timestamp, int open_cnt, String sign) {
        this.timestamp = timestamp;
        this.open_cnt = open_cnt;
        this.sign = sign;
    }

    public void setDevice(DeviceBean device) {
        // A null device is ignored and the previous one is kept.
        if (device != null) {
            this.device = device;
        }
    }

    public String getFrom() {
        return FROM_ANDROID;
    }

    public String getAgentgame() {
        // Read at call time, so a channel set after construction is still sent. A null channel is
        // sent as an empty string.
        return Constant.HS_SUB_AGENT == null ? "" : Constant.HS_SUB_AGENT;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDevice_id() {
        return device.getDevice_id();
    }

    public String getUserua() {
        return device.getUserua();
    }

    public String getDeviceinfo() {
        return device.getDeviceinfo();
    }

    public String getIdfv() {
        return device.getIdfv();
    }

    public String getIdfa() {
        return device.getIdfa();
    }

    public String getMac() {
        return device.getMac();
    }

    public String getSign() {
        return sign;
    }
}
