/*
 * Hands out small sequential ids and keeps the last one in SharedPreferences so the sequence
 * continues across restarts. init must run first to bind the preferences. Until then, nextId still
 * returns values but stores nothing, so each call starts again from a random seed. Each call reads
 * the stored id, steps it with advanceId and writes it back with commit, under the class lock.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class PrefsIdGenerator {

    private final static String[] strings;
    private static SharedPreferences prefs;

    public static synchronized long nextId() {
        // -1 marks "nothing stored". advanceId only yields values in 0..32766, so a real id never
        // equals it.
        long savedId = -1;
        if (prefs != null) {
            savedId = prefs.getLong(strings[0], -1);
            if (savedId != -1) {
                savedId = advanceId(savedId);
                prefs.edit().putLong(strings[0], savedId).commit();
            }
        }
        if (savedId != -1) {
            return savedId;
        } else {
            // Seed is drawn from 0..32766 and stepped once, e.g. seed 10 becomes 11.
            long nextId = advanceId(Math.abs(new Random().nextInt(Short.MAX_VALUE)));
            if (prefs != null) {
                prefs.edit().putLong(strings[0], nextId).commit();
            }
            return nextId;
        }
    }

    /**
     * Even ids step by 1 and odd ids by 2, wrapping at 32767: 4 gives 5, 5 gives 7, 32765 gives 0,
     * and 0 then gives 1.
     */
    private static long advanceId(long id) {
        return (id + (id % 2 == 0 ? 1 : 2)) % Short.MAX_VALUE;
    }

    /**
     * Only the first call binds the preferences; later contexts are ignored.
     */
    public static void init(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(strings[1], Context.MODE_PRIVATE);
        }
    }

    // Strings are stored XOR-masked with a rotating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }
}
