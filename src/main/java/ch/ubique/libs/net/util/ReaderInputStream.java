package ch.ubique.libs.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * An {@link InputStream} that reads the characters of a {@link Reader} and provides them
 * encoded in the given character set.
 */
public class ReaderInputStream extends InputStream {

    private final Reader reader;
    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    private final Writer encoder;
    private final char[] chars = new char[4096];
    private byte[] bytes = new byte[0];
    private int pos;
    private boolean eof;

    public ReaderInputStream(Reader reader, String charsetName) {
        this.reader = reader;
        this.encoder = new OutputStreamWriter(encoded, Charset.forName(charsetName));
    }

    /**
     * Makes sure there are bytes to read; returns {@code false} at the end of the reader.
     */
    private boolean fill() throws IOException {
        while (pos == bytes.length) {
            if (eof) {
                return false;
            }
            int n = reader.read(chars);
            if (n == -1) {
                eof = true;
                encoder.close(); // writes a pending half of a surrogate pair, if any
            } else {
                encoder.write(chars, 0, n);
                encoder.flush();
            }
            bytes = encoded.toByteArray();
            encoded.reset();
            pos = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        return fill() ? bytes[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, bytes.length - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
