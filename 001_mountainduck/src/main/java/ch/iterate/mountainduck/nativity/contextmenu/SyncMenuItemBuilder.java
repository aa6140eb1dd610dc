/*
 * Builds the "Keep Offline on Local Disk" and "Delete on Local Disk" items for a selective-mode
 * filesystem, plus a Retry item and error details when a selected file's sync failed. Each item
 * carries its own handler, wrapped in a FilesystemContextMenuAction with the filesystem and its
 * entries. Keeping offline hands each file to the filesystem's indexer to cache, with fail-fast
 * wrappers around the queue submitter and cache callbacks. Deleting asks the indexer to purge the
 * local copy, and retrying resubmits the failed operations to the sync queue.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.sync.cache.FailFastCacheCallbacks;
import ch.iterate.mountainduck.sync.queue.DefaultIndexerCallback;
import ch.iterate.mountainduck.sync.queue.DefaultQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.FailFastQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncMenuItemBuilder extends FilesystemMenuItemBuilder {
    private static final Logger log = LogManager.getLogger(SyncMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Empty because every item built below gets its own selection handler.
     */
    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        // Stays empty for an empty map, so no items are shown.
        final List<ContextMenuItem> items = new ArrayList<>();
        for(final Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            // Only with single filesystem selected
            final Filesystem fs = entry.getKey();
            final List<FilesystemEntry> files = entry.getValue();
            final ContextMenuItem mode = new ContextMenuItem(LocaleFactory.localizedString("Keep Offline on Local Disk", "Disk"));
            if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.sync.path"))) {
                mode.setIconPath(preferences.getProperty("nativity.contextmenu.icon.sync.path"));
            }
            mode.setHelpText(LocaleFactory.localizedString("Keep offline copy and upload changes when server is reachable.", "Disk"));
            // Both items start enabled only in selective connect mode; the badge checks below can
            // then only disable them, never re-enable them.
            mode.setEnabled(fs.getMode() == ConnectMode.selective);
            for(FilesystemEntry file : files) {
                final FileOverlayIconService.Badge status = fs.getBadge(file.remote);
                // Any single file whose badge is malicious, synced or ignored disables the item
                // for the whole selection; other badges fall through the switch unchanged.
                switch(status) {
                    case malicious:
                    case synced:
                    case ignored:
                        mode.setEnabled(false);
                }
            }
            mode.setContextMenuAction(new FilesystemContextMenuAction(
                    new MenuItemSelectionHandler() {
                        @Override
                        public void selected(final Filesystem fs, final Object window,
                                             final List<FilesystemEntry> list) {
                            final DirectoryIndexer indexer = fs.getIndexer();
                            for(FilesystemEntry file : list) {
                                log.debug("Selected {}", file);
                                // Each file is cached separately with the same indexer, and the
                                // indexer callback is given the user action and a disabled reload
                                // service.
                                indexer.cache(file.remote,
                                        new FailFastQueueReadSubmitter(new DefaultQueueReadSubmitter(fs.getSyncOperations()), fs.getMetadataService()),
                                        new FailFastCacheCallbacks(fs.getCacheCallbacks(), fs.getMetadataService(), fs.getQueue()),
                                        new DefaultIndexerCallback(indexer, new DisabledReloadService(), DirectoryIndexer.Action.user)
                                );
                            }
                        }
                    }, fs, entry));
            items.add(mode);
            // Unlike the keep-offline item, this one checks only regular files, against ignored,
            // online or error badges.
            final ContextMenuItem delete = new ContextMenuItem(LocaleFactory.localizedString("Delete on Local Disk", "Disk"));
            if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.online.path"))) {
                delete.setIconPath(preferences.getProperty("nativity.contextmenu.icon.online.path"));
            }
            delete.setHelpText(LocaleFactory.localizedString("Delete copy on disk and download files on demand when opened.", "Disk"));
            delete.setEnabled(fs.getMode() == ConnectMode.selective);
            for(FilesystemEntry f : files) {
                // Directories are skipped, so a selection of only directories leaves this item
                // enabled in selective mode.
                if(f.remote.isFile()) {
                    final FileOverlayIconService.Badge status = fs.getBadge(f.remote);
                    switch(status) {
                        case ignored:
                        case online:
                        case error:
                            delete.setEnabled(false);
                    }
                }
            }
            delete.setContextMenuAction(new FilesystemContextMenuAction(
                    new MenuItemSelectionHandler() {
                        @Override
                        public void selected(final Filesystem fs, final Object window,
                                             final List<FilesystemEntry> list) {
                            final DirectoryIndexer indexer = fs.getIndexer();
                            for(FilesystemEntry file : list) {
                                log.debug("Selected {}", file);
                                indexer.purge(file.remote, fs.getCacheCallbacks());
                            }
                        }
                    }, fs, entry));
            items.add(delete);
            // Only the first file in error state gets Retry and details: other states continue to
            // the next file, and the break after the switch ends the loop once an error was
            // handled.
            for(FilesystemEntry f : files) {
                final FileStatusService.Status status = fs.getStatus(f.remote);
                switch(status.getState()) {
                    case error:
                        // The exception set is captured now, when the menu is built, and the Retry
                        // handler resubmits exactly these operations when chosen.
                        final Set<SerializableOperationException> exceptions = status.getExceptions();
                        final ContextMenuItem retry = new ContextMenuItem(LocaleFactory.localizedString("Retry", "Disk"));
                        retry.setHelpText(LocaleFactory.localizedString("Retry failed sync operation.", "Disk"));
                        retry.setEnabled(true);
                        retry.setContextMenuAction(new FilesystemContextMenuAction(
                                new MenuItemSelectionHandler() {
                                    @Override
                                    public void selected(final Filesystem fs, final Object window,
                                                         final List<FilesystemEntry> list) {
                                        for(SerializableOperationException e : exceptions) {
                                            final SerializableOperation operation = e.getOperation();
                                            // Resubmit
                                            final SyncQueue queue = fs.getQueue();
                                            // A paused queue is resumed as a user action before
                                            // submitting, checked again for each operation.
                                            switch(queue.getStatus()) {
                                                case paused:
                                                    queue.resume(Filesystem.Resume.user);
                                            }
                                            log.info("Resubmit failed operation {} to queue {}", operation, queue);
                                            queue.submit(operation);
                                        }
                                    }
                                }, fs, entry));
                        items.add(retry);
                        // Display details
                        for(SerializableOperationException e : exceptions) {
                            // Trailing periods are stripped so only the format's own separator
                            // period remains, e.g. message "Upload failed." and detail "Timeout."
                            // give "• Upload failed. Timeout".
                            final ContextMenuItem error = new ContextMenuItem(
                                    String.format("• %s. %s",
                                            StringUtils.removeEnd(e.getMessage(), "."),
                                            StringUtils.removeEnd(e.getDetail(false), "."))
                            );
                            // Detail lines are greyed out and have no action attached.
                            error.setEnabled(false);
                            items.add(error);
                        }
                        break;
                    default:
                        continue;
                }
                break;
            }
            // Ends after the first map entry, so with several filesystems selected only the first
            // in the map's iteration order gets items.
            break;
        }
        return items;
    }
}
