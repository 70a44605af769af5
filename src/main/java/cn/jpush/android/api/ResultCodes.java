/*
 * Holds the integer codes a tag-and-alias callback can receive, one distinct non-zero value for
 * each reason a request was refused or failed.
 */
package cn.jpush.android.api;

/**
 * Codes a TagAliasCallback receives; 0 is success.
 */
public final class ResultCodes {
    public static final int EMPTY_ALIAS_AND_TAGS = 1;
    public static final int TIMEOUT = 2;
    public static final int INVALID_ALIAS = 3;
    public static final int ALIAS_TOO_LONG = 4;
    public static final int INVALID_TAG = 5;
    public static final int TAG_TOO_LONG = 6;
    public static final int TOO_MANY_TAGS = 7;
    public static final int TAGS_TOO_LONG = 8;
    public static final int TOO_FREQUENT = 9;
    public static final int NOT_READY = 10;
    public static final int PUSH_STOPPED = 11;
}
