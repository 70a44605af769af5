// Stands in for the ShareSDK sign-in framework's platform (cn.sharesdk.framework.Platform).
// showUser signs in through the platform's client app: when that app is not installed (asked of
// the PackageManager) it fails as the real platform does, else it completes with the account
// that the run or test set through ShareSDK.setAccount.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public abstract String getName();

    /** Package of the platform's client app. */
    protected abstract String getClientPackage();

    /** The error the platform reports when its client app is missing. */
    protected Throwable clientNotExist() {
        return new Throwable(getName() + " client is not installed");
    }

    public PlatformDb getDb() {
        return db;
    }

    public String getDevinfo(String key) {
        HashMap<String, Object> info = ShareSDK.getDevInfo(getName());
        Object value = info == null ? null : info.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener at once on the caller's thread, whereas ShareSDK itself calls it back
     * from a worker thread.
     */
    public void showUser(String account) {
        Context context = ShareSDK.getContext();
        try {
            context.getPackageManager().getPackageInfo(getClientPackage(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(this, ACTION_USER_INFOR, clientNotExist());
            return;
        }
        String[] user = ShareSDK.getAccount(getName());
        if (user == null) {
            listener.onError(this, ACTION_USER_INFOR, new Throwable("no account signed in to " + getName()));
            return;
        }
        db.set(user[0], user[1]);
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", user[0]);
        listener.onComplete(this, ACTION_USER_INFOR, result);
    }
}
