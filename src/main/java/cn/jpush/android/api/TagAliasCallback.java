package cn.jpush.android.api;

import java.util.Set;

/**
 * Called at most once per rid, from CallbackRegistry.onResult.
 */
public interface TagAliasCallback {

    // code: a ResultCodes value; alias and tags as they were asked for
    void gotResult(int code, String alias, Set<String> tags);
}
