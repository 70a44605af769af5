/*
 * Checks an alias or a tag set against the character, byte-length and count rules, returning 0 or
 * a ResultCodes error. isValidTag applies the per-tag rules as a boolean.
 */
package cn.jpush.android.util;

import java.nio.charset.Charset;
import java.util.Set;

import cn.jpush.android.api.ResultCodes;

/**
 * Rules for an alias and tags: letters, digits and _!@#$&*+=.| only, at most 40 UTF-8 bytes each,
 * at most 1000 tags. An empty alias clears the alias.
 */
public final class TagAliasValidator {
    private static final int MAX_BYTES = 40;
    private static final int MAX_TAGS = 1000;
    private static final String SIGNS = "_!@#$&*+=.|";

    private static boolean validChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. So a
            // CJK tag passes here and is limited only by its byte count.
            if (!Character.isLetterOrDigit(c) && SIGNS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int bytes(String s) {
        // Length is counted in UTF-8 bytes, so a 14-character tag of three-byte characters is 42
        // bytes and fails the MAX_BYTES limit of 40.
        return s.getBytes(Charset.forName("UTF-8")).length;
    }

    /**
     * The alias must not be null. Characters are checked before length, so an overlong alias with
     * a bad character reports INVALID_ALIAS.
     */
    public static int validateAlias(String alias) {
        if (!validChars(alias)) {
            return ResultCodes.INVALID_ALIAS;
        }
        return bytes(alias) > MAX_BYTES ? ResultCodes.ALIAS_TOO_LONG : 0;
    }

    public static int validateTags(Set<String> tags) {
        if (tags.size() > MAX_TAGS) {
            return ResultCodes.TOO_MANY_TAGS;
        }
        for (String tag : tags) {
            if (tag == null || tag.length() == 0 || !validChars(tag)) {
                return ResultCodes.INVALID_TAG;
            }
            if (bytes(tag) > MAX_BYTES) {
                return ResultCodes.TAG_TOO_LONG;
            }
        }
        return 0;
    }

    public static boolean isValidTag(String tag) {
        return tag != null && tag.length() > 0 && validChars(tag) && bytes(tag) <= MAX_BYTES;
    }
}
