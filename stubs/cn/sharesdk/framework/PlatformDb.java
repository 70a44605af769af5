// Stands in for the ShareSDK sign-in framework's per-platform account store (cn.sharesdk.framework).
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    void set(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
