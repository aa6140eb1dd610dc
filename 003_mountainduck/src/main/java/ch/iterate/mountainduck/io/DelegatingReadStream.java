/*
 * Wraps an input stream so that reads pass straight through to it via commons-io's
 * ProxyInputStream, while keeping both the wrapped stream and the SessionFilesystem.Mode it was
 * opened with for callers to query.
 */
package ch.iterate.mountainduck.io;

import ch.iterate.mountainduck.fs.SessionFilesystem;

import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

public class DelegatingReadStream extends ProxyInputStream {
    private final InputStream proxy;
    private final SessionFilesystem.Mode flags;

    public DelegatingReadStream(final InputStream proxy, final SessionFilesystem.Mode flags) {
        super(proxy);
        this.proxy = proxy;
        this.flags = flags;
    }

    public SessionFilesystem.Mode getFlags() {
        return flags;
    }

    /**
     * Returns the same stream handed to the constructor, which every read on this wrapper
     * delegates to.
     */
    public InputStream getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DelegatingReadStream{");
        sb.append("proxy=").append(proxy);
        sb.append(", flags=").append(flags);
        sb.append('}');
        return sb.toString();
    }
}
