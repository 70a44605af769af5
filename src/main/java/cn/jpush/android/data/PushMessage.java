package cn.jpush.android.data;

/**
 * A pushed message, from the connection or handed over in an Intent (fromIntent).
 */
public class PushMessage {
    public String messageId;
    public String content;
    public String extras;
    public String appKey;
    /**
     * MessageProcessor logs it and otherwise treats both sources alike.
     */
    public boolean fromIntent;
}
