/*
 * Checks the field and method reflection helpers against small nested fixtures. Field lookup
 * climbs from a subclass to its superclass and to an implemented interface's constant, and get and
 * set work on a private field. Static method calls resolve among overloads, with boxing and null
 * arguments. Bad arguments are refused with IllegalArgumentException.
 */
package cn.jiguang.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    /**
     * Child reaches LIMIT only through Base's interface, and Base holds a private field, so
     * lookups started from Child must climb one level.
     */
    public interface Limits { int LIMIT = 7; }
    public static class Base implements Limits { private String secret = "s"; }
    public static class Child extends Base { }

    /**
     * The pick overloads take String, Object and Number, so each call exercises an exact match,
     * the closest supertype or the Object fallback; twice takes a primitive int.
     */
    public static class Target {
        public static String pick(String s) { return "string"; }
        public static String pick(Object o) { return "object"; }
        public static String pick(Number n) { return "number"; }
        public static int twice(int v) { return 2 * v; }
    }

    @Test
    public void fieldsUpTheChainAndThroughInterfaces() throws Exception {
        Child child = new Child();
        // The returned Field is Base's own, and setting it changes what a fresh lookup reads from
        // the same instance.
        Field secret = FieldUtils.getField(Child.class, "secret");
        assertEquals(Base.class, secret.getDeclaringClass());
        assertEquals("s", FieldUtils.getFieldValue(secret, child));
        FieldUtils.setFieldValue(secret, child, "t");
        assertEquals("t", FieldUtils.getFieldValue(FieldUtils.getField(Child.class, "secret"), child));

        Field limit = FieldUtils.getField(Child.class, "LIMIT");
        assertEquals(Limits.class, limit.getDeclaringClass());
        // A static field is read with a null target object.
        assertEquals(7, FieldUtils.getFieldValue(limit, null));
        assertNull(FieldUtils.getField(Child.class, "missing"));
    }

    @Test
    public void invokeStaticPicksExactThenMostSpecific() throws Exception {
        assertEquals("string", MethodUtils.invokeStatic(Target.class, "pick", "x"));
        // Long fits pick(Number) and pick(Object): the closer Number wins, whatever the method order
        assertEquals("number", MethodUtils.invokeStatic(Target.class, "pick", 5L));
        assertEquals("object", MethodUtils.invokeStatic(Target.class, "pick", new StringBuilder()));
        // boxed Integer reaches twice(int)
        assertEquals(42, MethodUtils.invokeStatic(Target.class, "twice", 21));
        // a null argument fits any reference parameter
        assertEquals(true, MethodUtils.invokeStatic(java.util.Objects.class, "isNull", (Object) null));
        try {
            // No pick overload takes two arguments, so resolution ends in NoSuchMethodException
            // before anything is invoked.
            MethodUtils.invokeStatic(Target.class, "pick", 1, 2);
            fail();
        } catch (NoSuchMethodException e) {
            // the hidden message parts are "": only the name and the class remain
            assertEquals("pick" + Target.class.getName(), e.getMessage());
        }
    }

    @Test
    public void preconditionsRefuseBadArguments() throws Exception {
        // A null class, an empty name and a null name are each refused with an
        // IllegalArgumentException whose message is empty.
        Object[][] calls = {{null, "secret"}, {Child.class, ""}, {Child.class, null}};
        for (Object[] call : calls) {
            try {
                FieldUtils.getField((Class<?>) call[0], (String) call[1]);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("", expected.getMessage());
            }
        }
        try {
            // A null Field is refused with IllegalArgumentException even though the target is a
            // valid instance.
            FieldUtils.getFieldValue(null, new Child());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
