/*
 * Calls a static method by name with the given arguments, resolving it through a cached lookup.
 * findMethod tries an exact public match first, then scans all public methods for compatible ones
 * and keeps the most specific. When a match is declared in a non-public class, findInterfaceMethod
 * and then findSuperMethod supply the same signature from a public interface or superclass.
 * Results go into a map shared by all callers and locked on each access.
 */
package cn.jiguang.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class MethodUtils {

    private static final String[] strings;

    /**
     * Keys join the class string, the method name and each parameter type's String.valueOf, or
     * Void's class string when there are no parameters.
     */
    private static Map<String, Method> methodCache;

    static {
        // Decode the obfuscated string table, keyed by character position.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int arrayIndex = 0; arrayIndex < encoded.length; arrayIndex++) {
            char[] charArray = encoded[arrayIndex].toCharArray();
            int index = 0;
            while (index < charArray.length) {
                int mod = index % 5;
                charArray[index] = (char) (charArray[index] ^ (mod == 0 ? 107 : mod == 1 ? 90 : mod == 2 ? 28 : mod == 3 ? 67 : 83));
                index++;
            }
            decoded[arrayIndex] = new String(charArray).intern();
        }
        strings = decoded;
        methodCache = new HashMap<>();
    }

    /**
     * Parameter types are derived from the arguments through ArrayUtils.toClasses, and the
     * resolved method is invoked with a null receiver.
     */
    public static Object invokeStatic(Class cls, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        args = ArrayUtils.nullToEmpty(args);
        Class[] parameterTypes = ArrayUtils.nullToEmptyTypes(ArrayUtils.toClasses(args));
        args = ArrayUtils.nullToEmpty(args);
        Method method = findMethod(cls, methodName, parameterTypes);
        if (method != null) {
            // A null receiver suits static methods; for an instance method Method.invoke throws
            // NullPointerException, and anything the target throws arrives wrapped in
            // InvocationTargetException.
            return method.invoke(null, args);
        }
        // The message joins strings[0], the method name, strings[1] and the class name.
        throw new NoSuchMethodException(new StringBuilder(strings[0]).append(methodName).append(strings[1]).append(cls.getName()).toString());
    }

    // Looks the method up on the nearest public superclass only.
    private static Method findSuperMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        Class<?> superclass = cls;
        // The search starts above cls: for C extends B extends A where only A is public, the
        // lookup runs on A, and null comes back when no superclass is public.
        do {
            superclass = superclass.getSuperclass();
            if (superclass == null) {
                return null;
            }
        } while (!Modifier.isPublic(superclass.getModifiers()));
        try {
            return superclass.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Walks cls and its superclasses; for each public interface it tries a declared method, then
     * recurses into that interface's superinterfaces, returning the first hit. Non-public
     * interfaces are skipped together with everything they extend.
     */
    private static Method findInterfaceMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        Class<?> current = cls;
        while (current != null) {
            Class<?>[] interfaces = current.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                if (!Modifier.isPublic(interfaces[i].getModifiers())) {
                    continue;
                } else {
                    try {
                        return interfaces[i].getDeclaredMethod(methodName, parameterTypes);
                    } catch (NoSuchMethodException e) {
                        Method method = findInterfaceMethod(interfaces[i], methodName, parameterTypes);
                        if (method != null) {
                            return method;
                        }
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        Method method;
        int i = 0;
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(cls.toString());
        keyBuilder.append("");
        keyBuilder.append(methodName);
        if (parameterTypes == null || parameterTypes.length <= 0) {
            keyBuilder.append(Void.class.toString());
        } else {
            for (Class<?> parameterType : parameterTypes) {
                keyBuilder.append(String.valueOf(parameterType));
                keyBuilder.append("");
            }
        }
        String cacheKey = keyBuilder.toString();
        synchronized (methodCache) {
            method = methodCache.get(cacheKey);
        }
        if (method != null) {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method;
        }
        try {
            // getMethod sees only public methods, inherited ones included, and needs exact
            // parameter types.
            method = cls.getMethod(methodName, parameterTypes);
            AccessHelper.makeAccessible(method);
            synchronized (methodCache) {
                methodCache.put(cacheKey, method);
            }
            return method;
        } catch (NoSuchMethodException e) {
            // No exact match: pick the most specific compatible public method.
            Method[] methods = cls.getMethods();
            Method bestMatch = null;
            int length = methods.length;
            while (i < length) {
                Method candidate = methods[i];
                // A candidate needs the same name and parameter types that
                // AccessHelper.isAssignable accepts for the requested ones.
                if (candidate.getName().equals(methodName) && AccessHelper.isAssignable(parameterTypes, candidate.getParameterTypes(), true)) {
                    if (!AccessHelper.isAccessible(candidate)) {
                        candidate = null;
                    } else {
                        Class<?> declaringClass = candidate.getDeclaringClass();
                        // A method from a non-public class is swapped for the same signature on a
                        // public interface, else on a public superclass; if neither exists it
                        // becomes null and is skipped.
                        if (!Modifier.isPublic(declaringClass.getModifiers())) {
                            String name = candidate.getName();
                            Class<?>[] candidateTypes = candidate.getParameterTypes();
                            candidate = findInterfaceMethod(declaringClass, name, candidateTypes);
                            if (candidate == null) {
                                candidate = findSuperMethod(declaringClass, name, candidateTypes);
                            }
                        }
                    }
                    // A later candidate replaces the best only when compareParameterTypes returns
                    // a negative value, so on a tie the one met first in getMethods order stays.
                    if (candidate != null && (bestMatch == null || AccessHelper.compareParameterTypes(candidate.getParameterTypes(), bestMatch.getParameterTypes(), parameterTypes) < 0)) {
                        bestMatch = candidate;
                    }
                }
                i++;
            }
            if (bestMatch != null) {
                AccessHelper.makeAccessible(bestMatch);
            }
            synchronized (methodCache) {
                // A null result is cached too but is not treated as a hit, so a missing method is
                // rescanned on each call and invokeStatic throws NoSuchMethodException.
                methodCache.put(cacheKey, bestMatch);
            }
            return bestMatch;
        }
    }
}
