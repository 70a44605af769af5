package cn.jiguang.a.a.b;

import cn.jiguang.b.d.p;
import cn.jiguang.b.d.q;

import org.json.JSONArray;
import org.json.JSONObject;

final class f extends Thread implements q {
    final e a;

    f(e handler) {
        this.a = handler;
    }

    public final void run() {
        if (this.a.f == null) {
            cn.jiguang.c.d.g(z[2], z[1]);
        } else {
            e h = this.a;
            if (h.g(h.f)) {
                JSONObject report = e.e(this.a.f);
                if (report != null) {
                    JSONArray array = new JSONArray();
                    array.put(report);
                    p.a(this.a.f, array, this);
                }

                this.a.b();
            } else {
                cn.jiguang.c.d.a(z[2], z[0]);
            }
        }
    }

    public final void a(int error) {
        cn.jiguang.c.d.g(z[2], z[3] + error);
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
