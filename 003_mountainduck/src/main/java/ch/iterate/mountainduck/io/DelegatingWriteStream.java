/*
 * Wraps an output stream so that each write goes straight to it, and also keeps the filesystem
 * open mode the stream was created with for later lookup.
 */
package ch.iterate.mountainduck.io;

import ch.iterate.mountainduck.fs.SessionFilesystem;

import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;

public class DelegatingWriteStream extends ProxyOutputStream {

    private final OutputStream proxy;

    private final SessionFilesystem.Mode flags;

    public DelegatingWriteStream(final OutputStream proxy, final SessionFilesystem.Mode flags) {
        super(proxy);
        // Keeps its own reference so that getProxy can return the wrapped target stream.
        this.proxy = proxy;
        this.flags = flags;
    }

    public SessionFilesystem.Mode getFlags() {
        return flags;
    }

    public OutputStream getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DelegatingWriteStream{");
        sb.append("proxy=").append(proxy);
        sb.append(", flags=").append(flags);
        sb.append('}');
        return sb.toString();
    }
}
