package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jiguang.api.SdkType;
import cn.jiguang.connection.ConnectionState;
import cn.jiguang.connection.ServiceSwitch;
import cn.jiguang.storage.ClockUtils;
import cn.jpush.android.tagalias.TagAliasManager;

/**
 * What the push part asks of the core: its stopped/disabled state and the dispatch of requests.
 */
public final class ServiceInterface {

    public static boolean isPushStopped(Context context) {
        return ClockUtils.isStopped(context);
    }

    public static boolean isPushDisabled(Context context) {
        // Disabled is the inverse of the core's service switch; stopped is a separate flag read
        // through ClockUtils.
        return !ServiceSwitch.isEnabled(context);
    }

    // the tag/alias request, dispatched to the push part's onActionRun under the hidden keys
    // that TagAliasManager.handleTagAliasAction reads
    public static void setAliasAndTags(Context context, String alias, ArrayList<String> tags, long rid) {
        Bundle bundle = new Bundle();
        bundle.putString(TagAliasManager.key(19), alias);
        // Tags travel as an ArrayList because a Bundle has no Set type.
        bundle.putStringArrayList(TagAliasManager.key(11), tags);
        // The rid ties the result broadcast back to the callback stored in CallbackRegistry.
        bundle.putLong(TagAliasManager.key(21), rid);
        ConnectionState.getInstance().dispatchEvent(SdkType.JPUSH.name(), bundle);
    }
}
