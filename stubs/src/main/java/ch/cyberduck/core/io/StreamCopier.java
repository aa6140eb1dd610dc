/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream, asking the cancelation before each chunk, telling
 * the listener the bytes copied and the progress when complete or failed. Both streams are closed
 * when done.
 */
public class StreamCopier {
    private static final Logger log = LogManager.getLogger(StreamCopier.class.getName());

    private static final int DEFAULT_CHUNKSIZE = 32768;

    private final StreamCancelation cancel;
    private final StreamProgress progress;

    private StreamListener listener = new DisabledStreamListener();
    /**
     * Bytes to skip in the input before copying
     */
    private long offset = 0L;
    /**
     * Maximum number of bytes to copy or -1 for all
     */
    private long limit = -1L;
    private int chunksize = DEFAULT_CHUNKSIZE;

    public StreamCopier(final StreamCancelation cancel, final StreamProgress progress) {
        this.cancel = cancel;
        this.progress = progress;
        try {
            final int size = PreferencesFactory.get().getInteger("connection.chunksize");
            if(size > 0) {
                chunksize = size;
            }
        }
        catch(RuntimeException e) {
            log.debug("No chunk size setting {}", e.toString());
        }
    }

    public StreamCopier withListener(final StreamListener listener) {
        this.listener = listener;
        return this;
    }

    public StreamCopier withOffset(final Long offset) {
        this.offset = null == offset ? 0L : offset;
        return this;
    }

    public StreamCopier withLimit(final Long limit) {
        this.limit = null == limit ? -1L : limit;
        return this;
    }

    /**
     * @return Number of bytes copied
     */
    public long transfer(final InputStream in, final OutputStream out) throws BackgroundException {
        long total = 0L;
        try {
            try {
                if(offset > 0L) {
                    final long skipped = IOUtils.skip(in, offset);
                    if(skipped < offset) {
                        throw new IOResumeException(String.format("Skipped %d bytes instead of %d", skipped, offset));
                    }
                }
                final byte[] buffer = new byte[chunksize];
                while(limit == -1L || total < limit) {
                    cancel.validate();
                    final int len = limit == -1L ? buffer.length : (int) Math.min(buffer.length, limit - total);
                    final int read = in.read(buffer, 0, len);
                    if(read == -1) {
                        break;
                    }
                    listener.recv(read);
                    out.write(buffer, 0, read);
                    listener.sent(read);
                    total += read;
                }
                cancel.validate();
                out.flush();
            }
            finally {
                try {
                    in.close();
                }
                catch(IOException e) {
                    log.warn("Failure {} closing input {}", e, in);
                }
            }
            out.close();
            progress.setComplete();
            return total;
        }
        catch(IOException e) {
            IOUtils.closeQuietly(out);
            final BackgroundException failure = new DefaultIOExceptionMappingService().map(e);
            progress.setFailure(failure);
            throw failure;
        }
        catch(BackgroundException e) {
            IOUtils.closeQuietly(out);
            progress.setFailure(e);
            throw e;
        }
    }
}
