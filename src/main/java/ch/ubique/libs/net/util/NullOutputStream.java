package ch.ubique.libs.net.util;

import java.io.OutputStream;

/**
 * An {@link OutputStream} that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
