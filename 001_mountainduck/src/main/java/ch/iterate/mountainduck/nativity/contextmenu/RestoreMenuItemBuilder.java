/*
 * Builds a "Restore" context menu item for filesystems whose Restore feature accepts every
 * selected remote path, and restores the chosen paths with a RestoreWorker in the background.
 * build disables the top item and returns it as soon as any path is not restorable. For a single
 * filesystem, it returns the top item with its action; otherwise it nests a child per filesystem
 * that has the feature. selected collects the remote paths and queues one worker for all of them
 * on the filesystem's session pool.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.features.Restore;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.worker.RestoreWorker;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestoreMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(RestoreMenuItemBuilder.class.getName());

    private final Controller controller;
    private final Preferences preferences = PreferencesFactory.get();

    public RestoreMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("Restore", "Main"));
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.info.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.info.path"));
        }
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            final Filesystem fs = entry.getKey();
            // Filesystems without the feature add nothing; if none has it, the top item is
            // returned enabled but with no action and no children.
            if(null != fs.getFeature(Restore.class)) {
                for(FilesystemEntry file : entry.getValue()) {
                    // One non-restorable path anywhere disables the whole menu, even after other
                    // filesystems were added as children. With restorable entries on the first
                    // filesystem and one non-restorable entry on the second, the disabled top item
                    // is returned.
                    if(!fs.getFeature(Restore.class).isRestorable(file.remote)) {
                        main.setEnabled(false);
                        return Collections.singletonList(main);
                    }
                }
                // Checked after the restorability scan, so a single filesystem with one
                // non-restorable path still ends disabled and without an action.
                if(filesystems.size() == 1) {
                    return Collections.singletonList(this.attach(entry, main));
                }
                final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
                final String icon = fs.getHost().getProtocol().icon();
                if(StringUtils.isNotBlank(icon)) {
                    filesystemMenuItem.setIconPath(icon);
                }
                main.addContextMenuItem(attach(entry, filesystemMenuItem));
            }
        }
        log.debug("Add menu {}", main);
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
        final List<Path> selected = new ArrayList<>();
        for(FilesystemEntry entry : list) {
            log.debug("Selected {}", entry);
            selected.add(entry.remote);
        }
        // One worker handles all the selected paths together, unlike the custom action handler,
        // which queues one action per entry.
        controller.background(new WorkerBackgroundAction<>(controller, fs.getPool(), new RestoreWorker(LoginCallbackFactory.get(controller), selected)));
    }
}
