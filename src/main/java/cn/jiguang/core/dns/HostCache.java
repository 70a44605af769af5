package cn.jiguang.core.dns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.connection.ServerAddress;
import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;

/**
 * The push addresses known for a host name, from the last server config (its extras, kept by
 * ClockUtils: a JSON object of host name -> ["host:port", ...]).
 */
public final class HostCache {

    public static List<HostEntry> lookup(String name) {
        List<HostEntry> entries = new ArrayList<HostEntry>();
        String extras = ClockUtils.getExtras();
        if (extras == null || extras.length() == 0) {
            return entries;
        }
        try {
            JSONArray list = new JSONObject(extras).optJSONArray(name);
            for (int i = 0; list != null && i < list.length(); i++) {
                ServerAddress address = new ServerAddress(list.getString(i));
                entries.add(new HostEntry(address.host, address.port));
            }
        } catch (Exception e) {
            Logger.debug("HostCache", "no cached hosts: " + e);
        }
        return entries;
    }
}
