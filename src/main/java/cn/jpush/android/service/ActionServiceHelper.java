package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.tagalias.RequestSender;
import cn.jpush.android.tagalias.TagAliasManager;

/**
 * Runs the requests dispatched to the push part (the tag/alias action) with the application
 * context it was made for; reset drops it so the next getInstance binds the current one.
 */
public final class ActionServiceHelper {
    private static ActionServiceHelper instance;
    private final Context context;

    private ActionServiceHelper(Context context) {
        this.context = context;
    }

    /**
     * While an instance exists, the context passed here is ignored; the first caller's application
     * context stays until reset.
     */
    public static synchronized ActionServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ActionServiceHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Clears only if this is still the current instance, so an older helper cannot drop a newer
     * one.
     */
    public void reset() {
        synchronized (ActionServiceHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * The request runs on the caller's thread, with the RequestSender rebound to this helper's
     * context.
     */
    public void runAction(Bundle bundle, Handler handler) {
        TagAliasManager.handleTagAliasAction(context, bundle, RequestSender.getInstance(context));
    }
}
