/*
 * Finds fields reflectively and reads or writes them with access checks turned off. findField
 * searches the class and its superclasses, then public interface fields, and keeps results in a
 * map shared by all callers and locked on each read and write. getFieldValue and setFieldValue
 * take a Field, for example one returned by getField.
 */
package cn.jiguang.reflect;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class FieldUtils {

    private static final String[] strings;

    /**
     * Keyed by the class string followed by the field name; a field that was not found is stored
     * as null.
     */
    private static Map<String, Field> fieldCache;

    static {
        // Decode the obfuscated string table, keyed by character position.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int arrayIndex = 0; arrayIndex < encoded.length; arrayIndex++) {
            char[] charArray = encoded[arrayIndex].toCharArray();
            int index = 0;
            while (index < charArray.length) {
                int mod = index % 5;
                charArray[index] = (char) (charArray[index] ^ (mod == 0 ? 73 : mod == 1 ? 29 : mod == 2 ? 48 : mod == 3 ? 59 : 62));
                index++;
            }
            decoded[arrayIndex] = new String(charArray).intern();
        }
        strings = decoded;
        fieldCache = new HashMap<>();
    }

    public static Object getFieldValue(Field field, Object target) throws IllegalAccessException {
        Preconditions.checkArgument(field != null, strings[0]);
        // Either branch leaves the field usable: an accessible field goes through
        // AccessHelper.makeAccessible, any other is opened with setAccessible(true).
        if (field.isAccessible()) {
            AccessHelper.makeAccessible(field);
        } else {
            field.setAccessible(true);
        }
        return field.get(target);
    }

    public static Field getField(Class<?> cls, String fieldName) {
        return findField(cls, fieldName, true);
    }


    private static Field findField(Class<?> cls, String fieldName, boolean forceAccess) {
        Preconditions.checkArgument(cls != null, strings[1]);
        Preconditions.checkArgument(!TextUtils.isEmpty(fieldName), strings[3]);
        // For class a.Foo and field bar the key is "class a.Foo" joined directly to "bar".
        String cacheKey = cls.toString() +
                "" + fieldName;
        Field field;
        synchronized (fieldCache) {
            field = fieldCache.get(cacheKey);
        }
        if (field != null) {
            // A hit is set accessible again if needed before it is returned.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field;
        }
        Class<?> current = cls;
        // The nearest declaring class wins, so a subclass field hides a superclass field of the
        // same name, and private superclass fields are found too.
        while (current != null) {
            try {
                Field declaredField = current.getDeclaredField(fieldName);
                if (!Modifier.isPublic(declaredField.getModifiers())) {
                    declaredField.setAccessible(true);
                }
                synchronized (fieldCache) {
                    fieldCache.put(cacheKey, declaredField);
                }
                return declaredField;
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        // Fall back to public fields of the interfaces; the match must be unique.
        Field match = null;
        // Reached only when no class in the chain declares the name; a second interface with the
        // field fails checkArgument with strings[2], fieldName and cls.
        for (Class iface : ArrayUtils.getAllInterfaces(cls)) {
            try {
                Field candidate = iface.getField(fieldName);
                Preconditions.checkArgument(match == null, strings[2], fieldName, cls);
                match = candidate;
            } catch (NoSuchFieldException e) {
            }
        }
        synchronized (fieldCache) {
            // A null stored here does not count as a hit above, so later calls search again.
            fieldCache.put(cacheKey, match);
        }
        return match;
    }

    public static void setFieldValue(Field field, Object target, Object value) throws IllegalAccessException {
        Preconditions.checkArgument(field != null, strings[0]);
        // Same access handling as getFieldValue, with the two branches in the other order.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        } else {
            AccessHelper.makeAccessible(field);
        }
        field.set(target, value);
    }
}
