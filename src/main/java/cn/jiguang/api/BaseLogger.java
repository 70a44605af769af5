package cn.jiguang.api;

/**
 * A logger that names the tag its messages are grouped under.
 */
public abstract class BaseLogger {

    /**
     * Subclasses return the tag under which their messages are grouped.
     */
    public abstract String getCommonTag();
}
