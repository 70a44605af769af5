package cn.jpush.protocol;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * Command 3: a message the server pushes. Body: U8 status, U64 message id, then U16-length UTF-8
 * strings: content, extras (a JSON object or empty), app key the message is for.
 * Status 20 marks a message delivered even while push is stopped.
 */
public class MessageResponse extends JResponse {
    private int status;
    private long messageId;
    private String content;
    private String extras;
    private String appKey;

    public MessageResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    /**
     * Fields are read in wire order, so moving any read shifts every field after it.
     */
    @Override
    protected void parseBody() {
        // Masked to an unsigned U8, so status ranges 0 to 255.
        status = body.get() & 0xff;
        messageId = body.getLong();
        // Each string is read through its own U16 length prefix.
        content = readString(body);
        extras = readString(body);
        appKey = readString(body);
    }

    public int getStatus() {
        return status;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public String getExtras() {
        return extras;
    }

    public String getAppKey() {
        return appKey;
    }
}
