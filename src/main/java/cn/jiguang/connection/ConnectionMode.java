package cn.jiguang.connection;

/**
 * State of the push connection as the SDK saves and broadcasts it: a logged in, b down.
 */
public enum ConnectionMode {
    a, b
}
