/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.Local;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffer kept in a temporary file. The file is created on the first write and deleted on close.
 */
public class FileBuffer implements Buffer {
    private static final Logger log = LogManager.getLogger(FileBuffer.class.getName());

    private final File temporary;
    private RandomAccessFile file;

    public FileBuffer(final Local temporary) {
        this.temporary = new File(temporary.getAbsolute());
    }

    private RandomAccessFile open() throws IOException {
        if(null == file) {
            final File parent = temporary.getParentFile();
            if(null != parent && !parent.exists()) {
                if(!parent.mkdirs()) {
                    log.warn("Failure creating folder {}", parent);
                }
            }
            file = new RandomAccessFile(temporary, "rw");
        }
        return file;
    }

    @Override
    public synchronized int write(final byte[] chunk, final Long offset) throws IOException {
        final RandomAccessFile f = this.open();
        f.seek(offset);
        f.write(chunk, 0, chunk.length);
        return chunk.length;
    }

    @Override
    public synchronized int read(final byte[] chunk, final Long offset) throws IOException {
        if(null == file) {
            if(!temporary.exists()) {
                return -1;
            }
        }
        final RandomAccessFile f = this.open();
        if(offset >= f.length()) {
            return -1;
        }
        f.seek(offset);
        final long available = f.length() - offset;
        final int len = (int) Math.min(chunk.length, available);
        int read = 0;
        while(read < len) {
            final int n = f.read(chunk, read, len - read);
            if(n == -1) {
                break;
            }
            read += n;
        }
        return read == 0 && len > 0 ? -1 : read;
    }

    @Override
    public synchronized Long length() {
        try {
            if(null == file) {
                return temporary.exists() ? temporary.length() : 0L;
            }
            return file.length();
        }
        catch(IOException e) {
            log.warn("Failure {} reading length of {}", e, temporary);
            return 0L;
        }
    }

    @Override
    public synchronized void truncate(final Long length) {
        try {
            this.open().setLength(length);
        }
        catch(IOException e) {
            log.warn("Failure {} truncating {} to {}", e, temporary, length);
        }
    }

    @Override
    public synchronized void close() {
        if(null != file) {
            try {
                file.close();
            }
            catch(IOException e) {
                log.warn("Failure {} closing {}", e, temporary);
            }
            file = null;
        }
        if(temporary.exists()) {
            if(!temporary.delete()) {
                log.warn("Failure deleting {}", temporary);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("FileBuffer{temporary=%s}", temporary);
    }
}
