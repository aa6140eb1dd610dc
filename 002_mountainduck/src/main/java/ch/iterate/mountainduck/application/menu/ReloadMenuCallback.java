/*
 * Reloads the mounted filesystem for the bookmark chosen from a menu. The bookmark comes from the
 * item's represented object and its filesystem from the shared mount registry; when that
 * filesystem is busy or idle and has a mountpoint, an invalidating reload of its working directory
 * runs on top of the shared reload service.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.service.ReloadServiceFactory;

public class ReloadMenuCallback implements MenuCallback {
    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
    private final ReloadService reloadService = ReloadServiceFactory.get();

    private final AbstractHostCollection bookmarks;

    public ReloadMenuCallback(final AbstractHostCollection bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public void selected(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        final Filesystem fs = registry.get(bookmark);
        // A bookmark with no registered filesystem is ignored.
        if(null != fs) {
            // Only busy and idle are handled, so any other mount status does nothing.
            switch(fs.getMountStatus()) {
                case busy:
                case idle:
                    final Local mountpoint = fs.getMountpoint();
                    if(null == mountpoint) {
                        //Not mounted.
                        break;
                    }
                    // The filesystem's own operations go with the shared reload service, and the
                    // working directory is reloaded against the mountpoint.
                    new InvalidatingReloadService(fs.getOperations(), reloadService).reload(fs.getOperations().getWorkdir(), fs.getMountpoint());
                    break;
            }
        }
    }
}
