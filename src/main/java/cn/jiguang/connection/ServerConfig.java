package cn.jiguang.connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server config that the UDP config request returns (and ClockUtils caches), a JSON object:
 * "time": the server clock (ms); "entries": the push address "host:port", the default address
 * "host:port", the report entry; "backup": further push addresses "host:port"; "extras": a string
 * kept by ClockUtils (the host cache: a JSON object of host name -> ["host:port", ...]).
 */
public final class ServerConfig {
    public final List<String> entries = new ArrayList<String>();
    public long serverTime;
    public String extras;
    private String host;
    private int port;
    private final List<String> backupHosts = new ArrayList<String>();
    private final List<Integer> backupPorts = new ArrayList<Integer>();

    public void parseAddress(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        serverTime = json.optLong("time", 0L);
        JSONArray list = json.optJSONArray("entries");
        for (int i = 0; list != null && i < list.length(); i++) {
            entries.add(list.getString(i));
        }
        if (json.has("extras")) {
            extras = json.getString("extras");
        }
        if (!entries.isEmpty()) {
            ServerAddress address = new ServerAddress(entries.get(0));
            host = address.host;
            port = address.port;
        }
    }

    public void parseBackupAddresses(String text) throws JSONException {
        JSONArray list = new JSONObject(text).optJSONArray("backup");
        for (int i = 0; list != null && i < list.length(); i++) {
            ServerAddress address = new ServerAddress(list.getString(i));
            backupHosts.add(address.host);
            backupPorts.add(address.port);
        }
    }

    public boolean isInvalid() {
        return host == null || host.length() == 0 || port == 0;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public List<String> getBackupHosts() {
        return backupHosts;
    }

    public List<Integer> getBackupPorts() {
        return backupPorts;
    }
}
