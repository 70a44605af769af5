/*
 * The names the SDK's parts are registered under.
 */
package cn.jiguang.api;

public enum SdkType {
    JCORE, JPUSH, JANALYTICS, JSHARE
}
