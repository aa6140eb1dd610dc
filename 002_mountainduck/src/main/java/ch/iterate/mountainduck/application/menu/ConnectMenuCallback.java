/*
 * Connects the bookmark named by the clicked item's represented UUID, but only when the mount
 * registry has no filesystem for it yet. A second click on an already mounted bookmark therefore
 * does nothing.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.iterate.mountainduck.application.StatusBarController;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

public class ConnectMenuCallback implements MenuCallback {

    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
    private final AbstractHostCollection bookmarks;
    private final StatusBarController controller;

    public ConnectMenuCallback(final StatusBarController controller, final AbstractHostCollection bookmarks) {
        this.controller = controller;
        this.bookmarks = bookmarks;
    }

    @Override
    public void selected(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        final Filesystem fs = registry.get(bookmark);
        // A registered filesystem means the host is already mounted, so no new connection is
        // started.
        if(null == fs) {
            controller.connect(bookmark);
        }
    }
}
