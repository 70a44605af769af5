/*
 * Gives analytics code one shared instance whose gets and puts go straight to storage.PrefsStore,
 * which keeps the values across restarts. Nothing is cached here.
 */
package cn.jiguang.analytics.store;

import android.content.Context;

import cn.jiguang.storage.PrefsStore;

/**
 * The analytics values kept across restarts, in the SDK's SharedPreferences (storage.PrefsStore).
 */
public final class PreferenceStore {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    public long getLong(Context context, String key, long defValue) {
        return PrefsStore.getLong(context, key, defValue);
    }

    public void putLong(Context context, String key, long value) {
        PrefsStore.putLong(context, key, value);
    }

    public String getString(Context context, String key, String defValue) {
        return PrefsStore.getString(context, key, defValue);
    }

    public void putString(Context context, String key, String value) {
        PrefsStore.putString(context, key, value);
    }
}
