/*
 * Shows a mounted bookmark's mount point in the file browser. It resolves the clicked item's UUID
 * to a host, fetches that host's filesystem from the registry, and asks the filesystem's own
 * reveal service to show the mount point.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

public class RevealMenuCallback implements MenuCallback {

    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
    private final AbstractHostCollection bookmarks;

    public RevealMenuCallback(final AbstractHostCollection bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public void selected(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        final Filesystem fs = registry.get(bookmark);
        // Nothing happens when the host is not mounted.
        if(null != fs) {
            final Local mountpoint = fs.getMountpoint();
            // A mounted filesystem may still have no mount point, and in that case nothing is
            // revealed.
            if(null != mountpoint) {
                final RevealService service = fs.getRevealService();
                service.reveal(mountpoint, false);
            }
        }
    }
}
