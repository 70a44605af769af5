/*
 * Decides whether reflected members may be used and whether argument types fit a parameter list,
 * following Java's rules for null, boxing and primitive widening. isAssignable gives a yes or no
 * for a whole parameter list. compareParameterTypes ranks two parameter lists by a summed cost,
 * where a lower cost means a closer fit. Primitive ranks come from PRIMITIVE_ORDER, which both the
 * widening check and the cost use.
 */
package cn.jiguang.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Access and argument-compatibility rules of the reflection helpers.
 */
final class AccessHelper {

    // primitive types in widening order
    private static final Class<?>[] PRIMITIVE_ORDER = {
            Byte.TYPE, Short.TYPE, Character.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};

    private AccessHelper() {
    }

    // a public member of a class that is not public cannot be used from outside its package
    // until it is made accessible
    static boolean makeAccessible(AccessibleObject object) {
        // A null object and an already accessible one both give false, so true means this call
        // changed the access flag.
        if (object == null || object.isAccessible()) {
            return false;
        }
        // The cast needs an object that is also a Member, as Field, Method and Constructor are.
        Member member = (Member) object;
        // Non-public members are left untouched and give false. Only a public member of a
        // non-public class is opened.
        if (Modifier.isPublic(member.getModifiers())
                && !Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
            try {
                object.setAccessible(true);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    static boolean isAccessible(Member member) {
        // Only the member's own modifiers count, not its class's. Synthetic members are rejected
        // even when public.
        return member != null && Modifier.isPublic(member.getModifiers()) && !member.isSynthetic();
    }

    static boolean isAssignable(Class<?>[] classes, Class<?>[] toClasses, boolean autoboxing) {
        // Null and empty arrays both become the empty array, so a null list matches an empty one.
        classes = ArrayUtils.nullToEmptyTypes(classes);
        toClasses = ArrayUtils.nullToEmptyTypes(toClasses);
        if (classes.length != toClasses.length) {
            return false;
        }
        for (int i = 0; i < classes.length; i++) {
            if (!isAssignable(classes[i], toClasses[i], autoboxing)) {
                return false;
            }
        }
        return true;
    }

    static boolean isAssignable(Class<?> cls, Class<?> toClass, boolean autoboxing) {
        if (toClass == null) {
            return false;
        }
        // null may be passed for any reference type
        if (cls == null) {
            // A null class stands for a null argument, which fits any reference parameter but no
            // primitive one.
            return !toClass.isPrimitive();
        }
        if (autoboxing) {
            if (cls.isPrimitive() && !toClass.isPrimitive()) {
                cls = wrap(cls);
            } else if (!cls.isPrimitive() && toClass.isPrimitive()) {
                // Integer to int unwraps to int and matches. String to int unwraps to null and
                // fails.
                cls = unwrap(cls);
                if (cls == null) {
                    return false;
                }
            }
        }
        if (cls.equals(toClass)) {
            return true;
        }
        // A primitive fits another primitive only by widening, and it never fits a reference type
        // unless it was boxed above.
        if (cls.isPrimitive()) {
            return toClass.isPrimitive() && widens(cls, toClass);
        }
        return toClass.isAssignableFrom(cls);
    }

    private static boolean widens(Class<?> from, Class<?> to) {
        // Nothing widens to or from boolean, nothing widens to byte, and only byte widens to
        // short.
        if (from == Boolean.TYPE || to == Boolean.TYPE || to == Byte.TYPE || to == Short.TYPE && from != Byte.TYPE) {
            return false;
        }
        // char is never a target but may widen upward: char to int passes (rank 2 below 3), while
        // byte to char fails.
        return to != Character.TYPE && rank(from) < rank(to);
    }

    private static int rank(Class<?> type) {
        for (int i = 0; i < PRIMITIVE_ORDER.length; i++) {
            if (PRIMITIVE_ORDER[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Negative when the left parameter types fit the actual argument types more closely (are more
     * specific) than the right ones, positive when less, 0 when alike.
     */
    static int compareParameterTypes(Class<?>[] left, Class<?>[] right, Class<?>[] actual) {
        // Example with actual {Integer}, left {Number} and right {Object}: left costs 1 and right
        // costs 2 (Integer, Number, Object), so the result is -1.
        float leftCost = totalCost(actual, left);
        float rightCost = totalCost(actual, right);
        return leftCost < rightCost ? -1 : rightCost < leftCost ? 1 : 0;
    }

    private static float totalCost(Class<?>[] actual, Class<?>[] declared) {
        float cost = 0;
        actual = ArrayUtils.nullToEmptyTypes(actual);
        // Only positions present in both arrays are summed, and a null actual list costs 0.
        for (int i = 0; i < actual.length && i < declared.length; i++) {
            cost += cost(actual[i], declared[i]);
        }
        return cost;
    }

    // steps from the actual type up to the declared one: superclasses count 1, an interface 0.25,
    // boxing or unboxing 0.1, each primitive widening 0.1
    private static float cost(Class<?> src, Class<?> dest) {
        if (src == null) {
            return 1.5f;
        }
        if (dest.isPrimitive()) {
            float cost = 0;
            if (!src.isPrimitive()) {
                // Example: Integer to long costs 0.1 to unbox, then 0.1 for the one rank from int
                // to long, 0.2 in all.
                cost += 0.1f;
                src = unwrap(src);
            }
            int from = rank(src);
            int to = rank(dest);
            return cost + (from >= 0 && to > from ? 0.1f * (to - from) : 0);
        }
        float cost = 0;
        if (src.isPrimitive()) {
            cost += 0.1f;
            src = wrap(src);
        }
        while (src != null && !dest.equals(src)) {
            // An interface target ends the walk as soon as the current class is assignable to it.
            // So ArrayList to List costs 0.25, while ArrayList to Object costs 3.
            if (dest.isInterface() && dest.isAssignableFrom(src)) {
                cost += 0.25f;
                break;
            }
            cost++;
            src = src.getSuperclass();
        }
        if (src == null) {
            // Walking past Object without reaching the target leaves src null and adds the 1.5
            // penalty on top of the steps taken.
            cost += 1.5f;
        }
        return cost;
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Character.TYPE) return Character.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        return type;
    }

    /**
     * Unlike wrap, a type that is not a wrapper gives null here, which isAssignable treats as not
     * assignable.
     */
    private static Class<?> unwrap(Class<?> type) {
        if (type == Integer.class) return Integer.TYPE;
        if (type == Long.class) return Long.TYPE;
        if (type == Boolean.class) return Boolean.TYPE;
        if (type == Byte.class) return Byte.TYPE;
        if (type == Short.class) return Short.TYPE;
        if (type == Character.class) return Character.TYPE;
        if (type == Float.class) return Float.TYPE;
        if (type == Double.class) return Double.TYPE;
        return null;
    }
}
