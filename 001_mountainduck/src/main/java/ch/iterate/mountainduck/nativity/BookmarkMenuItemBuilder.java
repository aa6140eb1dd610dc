/*
 * Builds one "Add Bookmark" context-menu item whose action saves a bookmark into the favorites
 * collection for each selected path. When it is chosen, each local path goes through the inherited
 * lookup and map helpers to find its mounted filesystem and remote Path. The bookmark is built by
 * serializing that filesystem's host and deserializing the result. Its default path is then set to
 * the selected folder, or to the folder containing a selected file.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.FolderBookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.HostDictionary;
import ch.iterate.mountainduck.fs.SessionFilesystem;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BookmarkMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(BookmarkMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Favorites collection that add writes each new bookmark into, obtained once per builder
     * instance.
     */
    private final AbstractHostCollection bookmarks
            = FolderBookmarkCollection.favoritesCollection();

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] paths, final Set<Local> observed) {
        final ContextMenuItem bookmarkMenu = new ContextMenuItem(LocaleFactory.localizedString("Add Bookmark"));
        bookmarkMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));
        bookmarkMenu.setContextMenuAction(new ContextMenuAction() {
            @Override
            public void onSelection(String[] files) {
                try {
                    // An empty selection bookmarks the root of every mount point; the loop over
                    // files below then does nothing.
                    if(Arrays.asList(files).isEmpty()) {
                        for(SessionFilesystem fs : mountpoints) {
                            add(mountpoints, fs.getMountpoint().getAbsolute());
                        }
                    }
                    // The try wraps the whole loop, so the first path that cannot be resolved
                    // stops the remaining paths, while bookmarks already added stay.
                    for(String path : files) {
                        add(mountpoints, path);
                    }
                }
                catch(BackgroundException e) {
                    // Ignore
                    log.warning(String.format("Failure adding bookmark for selected paths %s. %s", Arrays.toString(files), e.getMessage()));
                }
            }
        });
        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Add menu %s", bookmarkMenu));
        }
        return Collections.singletonList(bookmarkMenu);
    }

    protected void add(final Set<SessionFilesystem> mountpoints, String path) throws BackgroundException {
        final SessionFilesystem fs = lookup(mountpoints, path);
        Path selected = map(mountpoints, path);
        // The bookmark is made from the serialized form of the mounted host, not by calling
        // setDefaultPath on fs.getHost() itself.
        Host bookmark = new HostDictionary().deserialize(fs.getHost().serialize(SerializerFactory.get()));
        // Example: a local file that maps to remote /docs/a.txt gives default path /docs, while a
        // folder mapping to /docs keeps /docs.
        if(selected.isDirectory()) {
            bookmark.setDefaultPath(selected.getAbsolute());
        }
        else {
            bookmark.setDefaultPath(selected.getParent().getAbsolute());
        }
        bookmarks.add(bookmark);
    }
}
