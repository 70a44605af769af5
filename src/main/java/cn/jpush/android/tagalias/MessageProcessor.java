/*
 * Checks a pushed message's content and extras and builds a PushMessage from them, then broadcasts
 * it to the app's own package. A null result from parse means no delivery. process then drops a
 * message whose app key is non-empty and differs from ConfigHolder.appKey. The broadcast action is
 * the package name plus ACTION_SUFFIX, and the message id, content and extras travel as string
 * extras.
 */
package cn.jpush.android.tagalias;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jpush.android.data.PushMessage;

/**
 * Turns a pushed message into a PushMessage and hands it to the app as a broadcast limited to the
 * app's package.
 */
public final class MessageProcessor {
    private static final String TAG = "MessageProcessor";
    static final String ACTION_SUFFIX = ".MESSAGE_RECEIVED";
    static final String EXTRA_ID = "message_id";
    static final String EXTRA_CONTENT = "content";
    static final String EXTRA_EXTRAS = "extras";

    // null when there is no content or the extras are not a JSON object
    public static PushMessage parse(Context context, String content, String messageId, String extras, String appKey) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (!TextUtils.isEmpty(extras)) {
            try {
                // The JSONObject is built only to test that the extras parse, and is then
                // discarded. The original string is what gets stored, and null or empty extras
                // skip the test.
                new JSONObject(extras);
            } catch (JSONException e) {
                Logger.warn(TAG, "extras are no JSON object: " + e.getMessage());
                return null;
            }
        }
        PushMessage message = new PushMessage();
        message.content = content;
        message.messageId = messageId;
        message.extras = extras;
        message.appKey = appKey;
        return message;
    }

    public static void process(Context context, PushMessage message) {
        // A null or empty app key is delivered as if it matched. Only a non-empty key that differs
        // from the configured one is rejected.
        if (!TextUtils.isEmpty(message.appKey) && !message.appKey.equals(ConfigHolder.appKey)) {
            Logger.warn(TAG, "message " + message.messageId + " is for another app key");
            return;
        }
        String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ACTION_SUFFIX);
        // setPackage keeps the broadcast inside this app's own package.
        intent.setPackage(pkg);
        intent.putExtra(EXTRA_ID, message.messageId);
        intent.putExtra(EXTRA_CONTENT, message.content);
        intent.putExtra(EXTRA_EXTRAS, message.extras);
        context.sendBroadcast(intent);
        Logger.debug(TAG, "message " + message.messageId + " delivered, from intent: " + message.fromIntent);
    }
}
