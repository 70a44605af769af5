package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readLinesEndsAtTheHiddenCharset() {
        // the charset is a hidden string (""): the reader cannot be made, the error is caught and
        // logged, and no line is read
        assertEquals(0, FileUtils.readLines(new ByteArrayInputStream(" a \n\n b\n".getBytes())).size());
    }

    @Test
    public void zipFilesEndsAtTheHiddenCharset() throws Exception {
        // One file in the folder gives the zip at least one entry to write.
        File dir = tmp.newFolder("logs");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "one.txt"))) {
            out.write("1".getBytes());
        }
        File zip = new File(tmp.getRoot(), "out.zip");
        try {
            FileUtils.zipFiles(Arrays.asList(dir), zip);
            fail();
        } catch (UnsupportedEncodingException expected) {
            // the entry name is re-encoded with the hidden charsets "": the first entry fails,
            // so the zip file is closed with no entry in it
            assertTrue(zip.exists());
            // 22 bytes is the size of a zip holding only the end-of-central-directory record, i.e.
            // no entry.
            assertEquals(22, zip.length());
        }
    }
}
