/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bookmarks of another application, read from its files below the home folder
 */
public abstract class ThirdpartyBookmarkCollection extends AbstractHostCollection {
    private static final Logger log = LogManager.getLogger(ThirdpartyBookmarkCollection.class.getName());

    /**
     * @return Bundle identifier of the other application
     */
    public abstract String getBundleIdentifier();

    /**
     * @return Display name of the other application
     */
    public abstract String getName();

    /**
     * @return File or folder with the bookmarks, relative to the home folder
     */
    protected abstract String getPath();

    /**
     * Read the bookmarks from the file
     */
    protected abstract void parse(Local file) throws AccessDeniedException;

    public Local getFile() {
        return LocalFactory.get(System.getProperty("user.home"), this.getPath());
    }

    /**
     * @return Setting that is true once the import was offered
     */
    public String getConfiguration() {
        return String.format("bookmark.import.%s", this.getBundleIdentifier());
    }

    /**
     * @return True if the other application left bookmarks on this machine
     */
    public boolean isInstalled() {
        return this.getFile().exists();
    }

    @Override
    public void load() throws AccessDeniedException {
        final Local file = this.getFile();
        if(file.exists()) {
            log.info("Read bookmarks of {} from {}", this.getName(), file);
            this.parse(file);
        }
        this.collectionLoaded();
    }

    /**
     * Remove bookmarks that the collection already has for the same host, port and user
     */
    public void filter(final AbstractHostCollection bookmarks) {
        for(Host h : this.toArray(new Host[0])) {
            for(Host b : bookmarks.toArray(new Host[0])) {
                if(StringUtils.equals(h.getHostname(), b.getHostname()) && h.getPort() == b.getPort()
                        && Objects.equals(username(h), username(b))) {
                    this.removeQuietly(h);
                    break;
                }
            }
        }
    }

    private static String username(final Host h) {
        return null == h.getCredentials() ? null : StringUtils.defaultIfBlank(h.getCredentials().getUsername(), null);
    }

    @Override
    public boolean allowsEdit() {
        return false;
    }

    @Override
    public boolean allowsDelete() {
        return false;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
