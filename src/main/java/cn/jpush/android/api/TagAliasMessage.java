/*
 * Holds one pending alias-and-tags request in final fields: the alias, the tag set, the callback
 * to answer, and its time stamp.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * A set-alias-and-tags request waiting for its result.
 */
public final class TagAliasMessage {
    public final String alias;
    public final Set<String> tags;
    public final TagAliasCallback callback;
    public final long time;

    public TagAliasMessage(String alias, Set<String> tags, TagAliasCallback callback, long time) {
        this.alias = alias;
        this.tags = tags;
        this.callback = callback;
        this.time = time;
    }
}
