/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.io.output.ProxyOutputStream;

import java.io.OutputStream;

/**
 * Output stream with the reply of the server available after close
 */
public abstract class StatusOutputStream<Reply> extends ProxyOutputStream {

    public StatusOutputStream(final OutputStream proxy) {
        super(proxy);
    }

    /**
     * @return Reply of the server for the data written, available after close
     */
    public abstract Reply getStatus() throws BackgroundException;
}
