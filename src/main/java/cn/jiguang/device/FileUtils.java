/*
 * Reads a text stream into trimmed, non-blank lines, and packs files and directory trees into one
 * zip archive. zipFiles opens the archive and hands each top-level item to addFileToZip, which
 * recurses into directories and names each entry by its path below that item. A string table built
 * once at class load supplies the log tag and the charset names that both parts use.
 */
package cn.jiguang.device;

import cn.jiguang.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

    /**
     * Entry 0 goes to Logger.i, entry 1 is the charset for reading, and entries 2 and 3 are the
     * charsets for entry names.
     */
    private static final String[] strings;

    static {
        // Decode the obfuscated string table, keyed by character position.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int arrayIndex = 0; arrayIndex < encoded.length; arrayIndex++) {
            char[] charArray = encoded[arrayIndex].toCharArray();
            int index = 0;
            while (index < charArray.length) {
                int mod = index % 5;
                // Each char is XORed with one of five keys picked by its position mod 5, so the
                // char at position 7 uses 108.
                charArray[index] = (char) (charArray[index] ^ (mod == 0 ? 22 : mod == 1 ? 120 : mod == 2 ? 108 : mod == 3 ? 36 : 123));
                index++;
            }
            decoded[arrayIndex] = new String(charArray).intern();
        }
        strings = decoded;
    }

    /**
     * Collects lines until the end of the stream; if anything throws, the message is logged and
     * the lines gathered so far are returned instead of an exception.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> linesList = new ArrayList<>();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, strings[1]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String trimmed = line.trim();
                // Lines are trimmed and then dropped if blank, so "  a  " is kept as "a" and "   "
                // is skipped.
                if (!"".equals(trimmed)) {
                    linesList.add(trimmed);
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.i(strings[0], e.getMessage());
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return linesList;
    }

    private static void addFileToZip(File file, ZipOutputStream zipOutputStream, String parentPath) throws IOException {
        // With parent "" and file logs the path is just logs; its child a.txt then becomes logs,
        // the separator, then a.txt.
        parentPath = new StringBuilder().append(parentPath).append(parentPath.trim().length() == 0 ? "" : File.separator).append(file.getName()).toString();
        // The name is round-tripped through the charsets in entries 2 and 3, and this same name
        // becomes the parent path passed to children.
        String entryName = new String(parentPath.getBytes(strings[2]), strings[3]);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Directories get no entry of their own, so an empty directory, or one whose listing
            // is null, adds nothing.
            if (children != null) {
                for (File child : children) {
                    addFileToZip(child, zipOutputStream, entryName);
                }
                return;
            }
            return;
        }
        byte[] buffer = new byte[1048576];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 1048576);
        try {
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read != -1) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    zipOutputStream.flush();
                    zipOutputStream.closeEntry();
                    return;
                }
            }
        } finally {
            bufferedInputStream.close();
        }
    }

    public static void zipFiles(Collection<File> collection, File file) throws IOException {
        // The target file is created or truncated; closing in finally ends the archive even when
        // an item fails part way.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1048576));
        try {
            for (File source : collection) {
                addFileToZip(source, zipOutputStream, "");
            }
        } finally {
            zipOutputStream.close();
        }
    }
}
