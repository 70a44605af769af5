/*
 * Carries the device fields of the init request. Constant.initDeviceBean fills them and AppInfo
 * reads them.
 */
package com.sl.h5games.model;

public class DeviceBean {
    /**
     * Every field starts as an empty string, so a field never set reads as empty rather than null.
     * The setters store whatever they are given, null included.
     */
    private String device_id = "";
    private String userua = "";
    private String deviceinfo = "";
    private String idfv = "";
    private String idfa = "";
    private String mac = "";

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getUserua() {
        return userua;
    }

    public void setUserua(String userua) {
        this.userua = userua;
    }

    public String getDeviceinfo() {
        return deviceinfo;
    }

    public void setDeviceinfo(String deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    public String getIdfv() {
        return idfv;
    }

    public void setIdfv(String idfv) {
        this.idfv = idfv;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
