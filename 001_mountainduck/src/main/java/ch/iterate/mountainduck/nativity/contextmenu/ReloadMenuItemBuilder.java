/*
 * Builds a "Refresh" context menu item. When it is chosen, it resumes a stopped or paused indexer,
 * then reloads the selected entries and every observed native folder that lies at or below the
 * filesystem's mountpoint. build uses the common shape of one top item with the action, or one
 * child per filesystem. selected shares a single InvalidatingReloadService for all reloads; the
 * observed folders come from the NativityControl through FilesystemNativityService.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathRelativizer;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.PathFilenameComposer;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.nativity.FilesystemNativityService;
import ch.iterate.mountainduck.service.InvalidatingReloadService;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReloadMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(ReloadMenuItemBuilder.class.getName());

    private final Preferences preferences = PreferencesFactory.get();
    /**
     * Queried in selected for the folders the native side currently observes.
     */
    private final NativityControl control;

    public ReloadMenuItemBuilder(final NativityControl control) {
        this.control = control;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("Refresh", "Localizable"));
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.reload.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.reload.path"));
        }
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            if(filesystems.size() == 1) {
                return Collections.singletonList(attach(entry, main));
            }
            final Filesystem fs = entry.getKey();
            final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
            final String icon = fs.getHost().getProtocol().icon();
            if(StringUtils.isNotBlank(icon)) {
                filesystemMenuItem.setIconPath(icon);
            }
            // attach changes the item in place and returns it, so calling it apart from
            // addContextMenuItem has the same effect as the nested call in the other builders.
            this.attach(entry, filesystemMenuItem);
            main.addContextMenuItem(filesystemMenuItem);
        }
        log.debug("Add menu {}", main);
        // Reached only with zero or several filesystems; with an empty map no child exists, so the
        // top item is disabled.
        if(main.getContextMenuItems().isEmpty()) {
            main.setEnabled(false);
        }
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> selected) {
        final DirectoryIndexer indexer = fs.getIndexer();
        // stopped and paused fall through to resume with Resume.user and then reach the break; any
        // other status leaves the indexer alone.
        switch(indexer.getStatus()) {
            case stopped:
            case paused:
                indexer.resume(Filesystem.Resume.user);
            default:
                break;
        }
        final InvalidatingReloadService reload = new InvalidatingReloadService(fs);
        for(FilesystemEntry entry : selected) {
            log.debug("Selected {}", entry);
            reload.reload(entry.remote, entry.local);
        }
        final PathFilenameComposer composer = fs.getComposer();
        // An observed folder is kept only if it equals the mountpoint or is a child of it; folders
        // belonging to other mounts are skipped.
        for(Local folder : FilesystemNativityService.getObservedFolders(control)) {
            if(!folder.equals(fs.getMountpoint())) {
                if(!folder.isChild(fs.getMountpoint())) {
                    continue;
                }
            }
            // Maps the local folder to its remote directory by relativizing it against the
            // mountpoint and composing the result onto the workdir. For mountpoint /Volumes/m and
            // folder /Volumes/m/a/b, the relative part a/b is composed under the workdir as a
            // directory.
            final Path remote = composer.compose(fs.getOperations().getWorkdir(),
                    PathRelativizer.relativize(fs.getMountpoint().getAbsolute(), folder.getAbsolute()), EnumSet.of(AbstractPath.Type.directory)
            );
            reload.reload(remote, folder);
        }
    }
}
