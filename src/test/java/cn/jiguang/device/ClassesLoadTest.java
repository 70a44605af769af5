/*
 * Loads and initializes a fixed list of classes through the test's class loader under Robolectric.
 * It then checks that the date-format helper's pattern and both of its formatting methods yield
 * empty strings.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jiguang.device.info.DateFormats;

@RunWith(RobolectricTestRunner.class)
public class ClassesLoadTest {

    @Test
    public void everyStringTableDecodesItsEmptyEntries() throws Exception {
        // Class.forName with initialize set to true runs each class's static initializers, so any
        // failure while building these classes' static tables throws before the assertions.
        String[] names = {"cn.jiguang.reflect.FieldUtils", "cn.jiguang.reflect.MethodUtils",
                "cn.jiguang.device.FileUtils", "cn.jiguang.storage.PrefsIdGenerator",
                "cn.jiguang.storage.PrefsStore", "cn.jiguang.device.info.DateFormats",
                "cn.jiguang.device.info.DeviceInfo", "cn.jiguang.a.a.a.CellInfoCollector",
                "cn.jiguang.a.a.a.CellSignalListener"};
        for (String name : names) {
            Class.forName(name, true, getClass().getClassLoader());
        }
        // the date patterns are hidden strings (""): a date formats to ""
        assertEquals("", DateFormats.pattern);
        assertEquals("", DateFormats.formatDefault());
        assertEquals("", DateFormats.formatAlternate());
    }
}
