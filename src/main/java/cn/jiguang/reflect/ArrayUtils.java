package cn.jiguang.reflect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Array and class-hierarchy helpers of the reflection helpers.
 */
final class ArrayUtils {

    private static final Object[] EMPTY_OBJECTS = new Object[0];
    private static final Class<?>[] EMPTY_CLASSES = new Class<?>[0];

    private ArrayUtils() {
    }

    // every interface the class and its superclasses implement, nearest first, each once
    static List<Class<?>> getAllInterfaces(Class<?> cls) {
        // LinkedHashSet keeps first-found order and drops repeats.
        LinkedHashSet<Class<?>> found = new LinkedHashSet<>();
        // A null class gives an empty list.
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            addInterfaces(current, found);
        }
        return new ArrayList<>(found);
    }

    private static void addInterfaces(Class<?> cls, LinkedHashSet<Class<?>> found) {
        for (Class<?> iface : cls.getInterfaces()) {
            // Only a newly added interface is walked, so a shared super-interface is visited once.
            if (found.add(iface)) {
                addInterfaces(iface, found);
            }
        }
    }

    static Object[] nullToEmpty(Object[] array) {
        // One shared zero-length array serves every null or empty input.
        return array == null || array.length == 0 ? EMPTY_OBJECTS : array;
    }

    static Class<?>[] nullToEmptyTypes(Class<?>[] array) {
        return array == null || array.length == 0 ? EMPTY_CLASSES : array;
    }

    // the runtime class of each value; a null value gives a null class
    static Class<?>[] toClasses(Object[] array) {
        // Null stays null here, unlike nullToEmpty.
        if (array == null) {
            return null;
        }
        Class<?>[] classes = new Class<?>[array.length];
        for (int i = 0; i < array.length; i++) {
            classes[i] = array[i] == null ? null : array[i].getClass();
        }
        return classes;
    }
}
