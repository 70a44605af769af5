package cn.jiguang.a.a.b;

import cn.jiguang.connect.SendCallback;
import cn.jiguang.connect.StreamUtils;
import cn.jiguang.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class f extends Thread implements SendCallback {
    final e a;

    f(e handler) {
        this.a = handler;
    }

    public final void run() {
        if (this.a.f == null) {
            Logger.warn(z[2], z[1]);
        } else {
            e h = this.a;
            if (h.g(h.f)) {
                JSONObject report = e.e(this.a.f);
                if (report != null) {
                    JSONArray array = new JSONArray();
                    array.put(report);
                    StreamUtils.sendData(this.a.f, array, this);
                }

                this.a.b();
            } else {
                Logger.debug(z[2], z[0]);
            }
        }
    }

    public final void onResult(int error) {
        Logger.warn(z[2], z[3] + error);
        if (error == 0) {
            e.d(this.a.f);
        }
    }

    private static final String[] z;

    // XOR-decodes the string table with a five-character rolling key
    static {
        String[] encoded = new String[]{
                "", "", "", ""
        };
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int k = j % 5;
                chars[j] = (char) (chars[j] ^ (k == 0 ? 66 : k == 1 ? 32 : k == 2 ? 82 : k == 3 ? 29 : 107));
            }
            encoded[i] = new String(chars).intern();
        }
        z = encoded;
    }
}
