/*
 * Writes a string to a file as UTF-8 and copies one file's bytes to another, replacing the
 * target's content; each stream opened is closed in a finally block.
 */
package ch.ubique.libs.net.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the string to the file (UTF-8), replacing its content.
     */
    public static void writeFile(String content, File file) throws IOException {
        // FileOutputStream truncates an existing file before writing.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Copies the source file to the destination file, replacing its content.
     */
    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                // Only the count read is written, so a final 100-byte chunk writes 100 bytes, not
                // 4096.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally closes the input even if opening the destination throws.
            in.close();
        }
    }
}
