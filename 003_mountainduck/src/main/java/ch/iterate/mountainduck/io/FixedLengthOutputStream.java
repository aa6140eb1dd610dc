/*
 * Counts bytes written to a wrapped stream and flushes and closes it once the running count equals
 * threshold. The check runs in afterWrite, after the bytes of the current write have reached the
 * wrapped stream, so the write that reaches the limit still goes through.
 */
package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Close the stream when the number of bytes written has reached a specific threshold.
 */
public class FixedLengthOutputStream extends CountingOutputStream {
    private static final Logger log = LogManager.getLogger(FixedLengthOutputStream.class.getName());

    private final Long threshold;

    private final OutputStream proxy;

    public FixedLengthOutputStream(final OutputStream proxy, final Long threshold) {
        super(proxy);
        this.proxy = proxy;
        this.threshold = threshold;
    }

    @Override
    protected void afterWrite(final int n) throws IOException {
        // CountingOutputStream adds n before the write, so this count already includes the current
        // write.
        final long count = this.getByteCount();
        // Strict equality: with threshold 100, writes of 60 and 40 close after the second, but 60
        // then 50 reaches 110 and never closes here. Flush runs before close so buffered bytes are
        // sent first. A failing close is logged and rethrown to the writer.
        if(count == threshold) {
            log.info("Auto close output stream {} after {} bytes sent", this, count);
            flush();
            try {
                close();
            }
            catch(IOException e) {
                log.warn("Failure closing stream without error at threshold {}. {}", threshold, e.getMessage());
                throw e;
            }
        }
        super.afterWrite(n);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FixedLengthOutputStream{");
        sb.append("proxy=").append(proxy);
        sb.append(", threshold=").append(threshold);
        sb.append('}');
        return sb.toString();
    }
}
