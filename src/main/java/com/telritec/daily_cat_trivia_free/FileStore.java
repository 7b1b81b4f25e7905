/*
 * Reads a whole file into memory, as raw bytes or as text decoded from those bytes as UTF-8.
 */
package com.telritec.daily_cat_trivia_free;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStore {
    public static byte[] readBytes(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            // read returns -1 only at end of file, and each chunk of up to 1024 bytes is appended,
            // so a file of any length is read whole.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            return output.toByteArray();
        } finally {
            // Closing in finally releases the file even if a read throws, and the IOException
            // still reaches the caller.
            input.close();
        }
    }

    public static String readText(File file) throws IOException {
        // The whole byte array is decoded at once, so a multi-byte character that spans two
        // 1024-byte chunks is never split.
        return new String(readBytes(file), "UTF-8");
    }
}
