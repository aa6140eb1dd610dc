/*
 * Mounts the folder-backed volume online and checks that the Finder sidebar favourites list its
 * mountpoint with the value "Finder", the bookmark nickname FinderVolume sets. It then disconnects
 * the bookmark and checks that the entry is gone.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.local.FinderSidebarService;
import ch.cyberduck.core.local.SidebarService;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A mounted volume is listed under the Finder sidebar favourites while it is mounted
 */
class SidebarFilesystemListenerTest {

    @TempDir
    static Path temp;

    @Test
    void testFavourite() throws Exception {
        final FinderVolume volume = FinderVolume.mount(temp, ConnectMode.online);
        try {
            final FinderSidebarService sidebar = new FinderSidebarService(SidebarService.List.favorite);
            // The sidebar is read inside the lambda, so each evaluation sees the current items
            // rather than a snapshot taken here.
            LaunchedApplication.assertTrue(() -> "Finder".equals(sidebar.items().get(volume.fs.getMountpoint())));
            // Disconnecting through the controller keeps the app running, so the second check can
            // still read the sidebar.
            volume.app.controller().disconnect(volume.bookmark);
            LaunchedApplication.assertTrue(() -> !sidebar.items().containsKey(volume.fs.getMountpoint()));
        }
        finally {
            // Closing in finally resets the launched app even when an assertion fails.
            volume.close();
        }
    }
}
