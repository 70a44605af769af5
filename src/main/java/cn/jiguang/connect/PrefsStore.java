package cn.jiguang.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.jiguang.api.JAction;
import cn.jiguang.device.DeviceIdentifier;

/**
 * The registry of the SDK's parts (push, analytics, ...), each a JAction under its SdkType name:
 * their versions, the connection events and requests handed to them, the part taking a command.
 */
public final class PrefsStore {
    private static final PrefsStore instance = new PrefsStore();
    /**
     * Created lazily by init. Insertion order decides findPart's priority and appendInfo's order.
     * Registering a name again replaces its action but keeps its place.
     */
    private static Map<String, JAction> parts;

    public static PrefsStore getInstance() {
        return instance;
    }

    public static synchronized void init() {
        if (parts == null) {
            parts = new LinkedHashMap<String, JAction>();
        }
    }

    public static synchronized void register(String name, JAction action) {
        init();
        parts.put(name, action);
    }

    public static synchronized JAction getPart(String name) {
        init();
        return name == null ? null : parts.get(name);
    }

    // the part that takes packets of this command, or null
    public static JAction findPart(int command) {
        // Iterates a copy outside the lock, so a part can register or look up others during the
        // call.
        for (JAction part : snapshot()) {
            if (part.isSupportedCMD(command)) {
                return part;
            }
        }
        return null;
    }

    // the version of the part, or def when it is not registered
    public static String getString(String name, String def) {
        JAction part = getPart(name);
        // def only for an unregistered name. A registered part's null version is returned as null.
        return part == null ? def : part.getSdkVersion();
    }

    public static void onConnectionEvent(Context context, long sessionId, int event) {
        for (JAction part : snapshot()) {
            part.onEvent(context, sessionId, event);
        }
    }

    // a request for the part named sdkType
    public static void dispatchRequest(Context context, String sdkType, long sessionId, Bundle bundle, Handler handler) {
        JAction part = getPart(sdkType);
        if (part != null) {
            part.onActionRun(context, sessionId, bundle, handler);
        }
    }

    // values of a part for the login: type 17 is the charging state (1 charging, 0 on battery)
    public static ArrayList<Object> getValues(Context context, String name, int type, String key, int count) {
        ArrayList<Object> values = new ArrayList<Object>();
        // key is not used. Any other type, a count of 0 or less, or an unregistered part gives an
        // empty list.
        if (type == 17 && count > 0 && getPart(name) != null) {
            values.add(Byte.valueOf((byte) DeviceIdentifier.getChargingState(context)));
        }
        return values;
    }

    // each part's version under its name
    public static void appendInfo(JSONObject json) throws JSONException {
        // Holds the class lock while calling each part's getSdkVersion.
        synchronized (PrefsStore.class) {
            init();
            for (Map.Entry<String, JAction> entry : parts.entrySet()) {
                json.put(entry.getKey(), entry.getValue().getSdkVersion());
            }
        }
    }

    /**
     * The copy is taken under the lock, so callers can iterate it while others register.
     */
    private static synchronized ArrayList<JAction> snapshot() {
        init();
        return new ArrayList<JAction>(parts.values());
    }
}
