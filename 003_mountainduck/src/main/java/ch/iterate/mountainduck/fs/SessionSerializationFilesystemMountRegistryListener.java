/*
 * Keeps a bookmark collection stored in a Sessions folder under the application support directory
 * in step with mounts: each mounted filesystem's host is added, and removed again on unmount.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionSerializationFilesystemMountRegistryListener implements FilesystemMountRegistry.Listener {
    private static final Logger log = LogManager.getLogger(SessionSerializationFilesystemMountRegistryListener.class.getName());

    /**
     * Built once per listener instance; every instance points at the same Sessions folder.
     */
    private final AbstractHostCollection sessions
            = new BookmarkCollection(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), "Sessions"), "session");

    @Override
    public void mounted(final Filesystem fs) {
        log.info("Add {} to {}", fs.getHost(), sessions);
        sessions.add(fs.getHost());
    }

    @Override
    public void unmounted(final Filesystem fs) {
        log.info("Remove {} from {}", fs.getHost(), sessions);
        // Removes whatever host the filesystem reports now, so removal depends on it matching the
        // host added at mount.
        sessions.remove(fs.getHost());
    }
}
