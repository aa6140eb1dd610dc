/*
 * Offers each custom action that a filesystem's CustomActions feature lists for the selected
 * remote paths as a context menu item, and runs the chosen action on a background worker. build
 * gathers the actions for all entries of one filesystem into a set. It returns them as flat items
 * when one filesystem is involved, or groups them under a child item per filesystem otherwise.
 * Each item gets its own CustomActionContextMenuActionHandler instead of this builder, so the
 * builder's own selected does nothing and the handler carries the action to run.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.CustomActions;
import ch.cyberduck.core.features.CustomActions.Action;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomActionMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(CustomActionMenuItemBuilder.class.getName());

    private final Preferences preferences = PreferencesFactory.get();
    private final Controller controller;

    public CustomActionMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final List<ContextMenuItem> items = new ArrayList<>();
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            final Filesystem fs = entry.getKey();
            // Filesystems without the feature contribute no items at all, not even a disabled one.
            final CustomActions actions = fs.getFeature(CustomActions.class);
            if(null != actions) {
                final Set<Action> list = new HashSet<>();
                // The set merges the actions listed for several paths; duplicates fold only as far
                // as Action equality allows, and a HashSet gives the menu no fixed order.
                entry.getValue().forEach(item -> list.addAll(actions.list(item.remote)));
                // With exactly one filesystem, the actions become top-level items and the method
                // returns at once. With no entries the set is empty, so an empty list is returned.
                if(filesystems.size() == 1) {
                    for(Action action : list) {
                        final ContextMenuItem menu = new ContextMenuItem(action.getTitle());
                        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.customaction.path"))) {
                            menu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.customaction.path"));
                        }
                        items.add(this.attach(entry, menu, new CustomActionContextMenuActionHandler(action)));
                    }
                    return items;
                }
                // With several filesystems, each one gets a parent item named after its host that
                // holds its actions; a filesystem whose set is empty still adds an empty parent
                // item.
                final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
                final String icon = fs.getHost().getProtocol().icon();
                if(StringUtils.isNotBlank(icon)) {
                    filesystemMenuItem.setIconPath(icon);
                }
                for(Action action : list) {
                    final ContextMenuItem menu = new ContextMenuItem(action.getTitle());
                    if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.customaction.path"))) {
                        menu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.customaction.path"));
                    }
                    filesystemMenuItem.addContextMenuItem(attach(entry, menu, new CustomActionContextMenuActionHandler(action)));
                }
                items.add(filesystemMenuItem);
            }
        }
        return items;
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
        // Selection is handled by the handler attached to each action
    }

    /**
     * Binds one Action so that choosing the item runs it, using the enclosing builder's controller
     * to queue the work.
     */
    private final class CustomActionContextMenuActionHandler implements MenuItemSelectionHandler {
        private final Action action;

        public CustomActionContextMenuActionHandler(final Action action) {
            this.action = action;
        }

        @Override
        public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
            for(FilesystemEntry entry : list) {
                log.debug("Selected {}", entry);
                // Each selected entry queues its own background action on the filesystem's session
                // pool, so three selected paths run the action three times, once per path.
                controller.background(new WorkerBackgroundAction(controller, fs.getPool(), new Worker<Void>() {
                    @Override
                    public Void run(final Session<?> session) throws BackgroundException {
                        // The feature is fetched from the worker's session, not from the
                        // Filesystem consulted in build.
                        session.getFeature(CustomActions.class).run(action, entry.remote);
                        return null;
                    }
                }));
            }
        }
    }
}
