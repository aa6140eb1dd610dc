/*
 * Stand-in for fast-md5, which no registry serves.
 */
package com.twmacinta.io;

import java.io.OutputStream;

/**
 * Discards every byte written.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(final int b) {
        // Discard
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        // Discard
    }
}
