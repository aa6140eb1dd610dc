/*
 * Builds a single "New Bookmark" context menu item from the selected entries grouped per
 * Filesystem, and when it is chosen adds a copy of that filesystem's host to a bookmark
 * collection. With one filesystem, build attaches the action to the top item itself; with several,
 * it nests one child item per filesystem, labelled with its host. attach from the base class wires
 * each item so that choosing it calls selected with that filesystem's entries.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.HostDictionary;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BookmarkMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(BookmarkMenuItemBuilder.class.getName());

    private final AbstractHostCollection bookmarks;
    private final Preferences preferences = PreferencesFactory.get();

    public BookmarkMenuItemBuilder() {
        this(BookmarkCollection.defaultCollection());
    }

    public BookmarkMenuItemBuilder(final AbstractHostCollection bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("New Bookmark", "Main"));
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.bookmark.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.bookmark.path"));
        }
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            // With exactly one filesystem, the top item gets the action and the method returns on
            // the first pass. A map of two filesystems yields one top item with two children. An
            // empty map returns the top item with no action and no children.
            if(filesystems.size() == 1) {
                return Collections.singletonList(this.attach(entry, main));
            }
            final Filesystem fs = entry.getKey();
            final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
            filesystemMenuItem.setIconPath(fs.getHost().getProtocol().icon());
            main.addContextMenuItem(attach(entry, filesystemMenuItem));
        }
        log.debug("Add menu {}", main);
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
        for(FilesystemEntry entry : list) {
            log.debug("Selected {}", entry);
            // Round-trips the host through its serialized dictionary so that the bookmark is a new
            // Host object; its uuid and nickname are then cleared on that copy.
            final Host bookmark = new HostDictionary().deserialize(fs.getHost().serialize(SerializerFactory.get()));
            bookmark.setUuid(null);
            bookmark.setNickname(null);
            // A directory becomes the default path itself; for a file, its parent is used, so
            // /docs/a.txt gives /docs.
            bookmark.setDefaultPath(entry.remote.isDirectory() ? entry.remote.getAbsolute() : entry.remote.getParent().getAbsolute());
            bookmarks.add(bookmark);
            // Returns after the first entry, so at most one bookmark is added per selection,
            // however many entries the list holds.
            return;
        }
    }
}
