/*
 * Mounts one online volume and opens its root, then chooses New Bookmark from the context menu on
 * the docs folder. The bookmark collection must then hold exactly two entries. The new one uses
 * the same protocol and has the docs folder on the server as its default path. The app's open menu
 * must list it by its display name.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * New Bookmark from the Finder context menu for the selected folder
 */
class BookmarkMenuItemBuilderTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, ConnectMode.online);
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testNewBookmark() throws Exception {
        volume.select("New Bookmark", volume.local("docs"));
        final BookmarkCollection bookmarks = BookmarkCollection.defaultCollection();
        // Two, because the launch was given only the one bookmark that FinderVolume created.
        assertEquals(2, bookmarks.size());
        // Any entry not equal to the original is taken as the new one; orElseThrow fails the test
        // if there is none.
        final Host added = bookmarks.stream().filter(b -> !b.equals(volume.bookmark)).findFirst().orElseThrow();
        // Same server, opened at the folder
        assertEquals(volume.server.resolve("docs").toString(), added.getDefaultPath());
        assertEquals(volume.bookmark.getProtocol().getIdentifier(), added.getProtocol().getIdentifier());
        assertNotNull(volume.app.open().itemWithTitle(BookmarkNameProvider.toString(added)));
    }
}
