/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.WebUrlProvider;

import java.nio.file.Paths;

/**
 * Protocol of the folder-backed server: files are kept in a folder on this machine named by the
 * default path of the bookmark. Remote paths are absolute paths on the local disk.
 */
public class LocalProtocol extends Protocol {

    @Override
    public String getIdentifier() {
        return "file";
    }

    @Override
    public Type getType() {
        return Type.file;
    }

    @Override
    public Scheme getScheme() {
        return Scheme.file;
    }

    @Override
    public String getName() {
        return "Local Disk";
    }

    @Override
    public String getDefaultHostname() {
        return "localhost";
    }

    @Override
    public Statefulness getStatefulness() {
        return Statefulness.stateless;
    }

    /**
     * Previous revisions are kept by the session's versioning feature
     */
    @Override
    public VersioningMode getVersioningMode() {
        return VersioningMode.custom;
    }

    /**
     * The web view of the server is its folder opened in a web browser
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFeature(final Class<T> type) {
        if(type == WebUrlProvider.class) {
            return (T) (WebUrlProvider) bookmark -> new DescriptiveUrl(Paths.get(bookmark.getDefaultPath()).toUri());
        }
        return super.getFeature(type);
    }

    @Override
    public Session<?> createSession(final Host host) {
        return new LocalSession(host);
    }
}
