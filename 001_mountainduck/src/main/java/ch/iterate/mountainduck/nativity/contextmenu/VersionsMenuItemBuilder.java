/*
 * Builds a context menu that lists the stored versions of selected remote files and offers actions
 * on each version. The build method takes the map of filesystems to selected entries and reads the
 * versions held in each entry's remote attributes. It makes one submenu item per version and
 * attaches handlers through attach, so a later selection runs against that filesystem and its
 * session pool. The preview handler downloads the version to a temporary file in a background
 * worker and opens Quick Look when the download succeeds. The revert handler runs a revert worker
 * and then reloads the selected entries. Two preferences decide which of the two actions appear.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.UserDateFormatterFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.formatter.SizeFormatterFactory;
import ch.cyberduck.core.io.DisabledStreamListener;
import ch.cyberduck.core.local.TemporaryFileServiceFactory;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.transfer.DisabledTransferErrorCallback;
import ch.cyberduck.core.transfer.DisabledTransferPrompt;
import ch.cyberduck.core.transfer.DownloadTransfer;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferSpeedometer;
import ch.cyberduck.core.worker.RevertWorker;
import ch.cyberduck.core.worker.SingleTransferWorker;
import ch.cyberduck.ui.quicklook.QuickLook;
import ch.cyberduck.ui.quicklook.QuickLookFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.service.ReloadServiceFactory;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionsMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(VersionsMenuItemBuilder.class.getName());

    /**
     * One Quick Look instance serves every preview handler built here; the worker cleanup selects
     * the downloaded file and opens it.
     */
    private final QuickLook quicklook = QuickLookFactory.get();

    private final Preferences preferences = PreferencesFactory.get();

    /**
     * A single reload service is passed to each InvalidatingReloadService created after a revert
     * completes.
     */
    private final ReloadService reloadService = ReloadServiceFactory.get();

    /**
     * The controller schedules every background action and also serves as the transfer controller
     * and as the argument for the login callback lookup.
     */
    private final Controller controller;

    public VersionsMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        // The main item is always returned, even when it gets no children, so the menu always
        // contains a Versions entry.
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString(
                "Versions", "Main"
        ));
        // Versions are only listed for the first filesystem
        final Iterator<Map.Entry<Filesystem, List<FilesystemEntry>>> iterator = filesystems.entrySet().iterator();
        // With an empty map this block is skipped and only the disabled main item is returned.
        if(iterator.hasNext()) {
            final Map.Entry<Filesystem, List<FilesystemEntry>> fs = iterator.next();
            final List<FilesystemEntry> files = fs.getValue();
            for(FilesystemEntry entry : files) {
                // All versions of all entries go into one flat submenu: two selected files with
                // three versions each give six items, with no grouping per file.
                for(final Path version : entry.remote.attributes().getVersions()) {
                    // The label is the modification date in the user's long format, an em dash,
                    // then the size as the size formatter renders it.
                    final ContextMenuItem item = new ContextMenuItem(String.format("%s — %s",
                            UserDateFormatterFactory.get().getLongFormat(version.attributes().getModificationDate()),
                            SizeFormatterFactory.get().format(version.attributes().getSize()))
                    );
                    // Preferences are read while the menu is built, so a change takes effect on
                    // the next build only.
                    if(preferences.getBoolean("nativity.contextmenu.versions.quicklook.enable")) {
                        item.addContextMenuItem(attach(fs, new ContextMenuItem(
                                LocaleFactory.localizedString("Quick Look", "Main")),
                                new MenuItemSelectionHandler() {
                                    @Override
                                    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
                                        // The temporary file is created from the version path
                                        // before any session is borrowed, so it exists even if
                                        // borrowing fails.
                                        final Local temp = TemporaryFileServiceFactory.get().create(version);
                                        try {
                                            final FilesystemSessionPool pool = fs.getPool();
                                            // The session is borrowed for the transfer worker and
                                            // is released when the worker cleans up after the
                                            // download, or here if scheduling the action fails.
                                            final Session session = pool.borrow();
                                            try {
                                                // The transfer downloads just the chosen version
                                                // path into the temporary file on the filesystem's
                                                // host.
                                                final DownloadTransfer transfer = new DownloadTransfer(fs.getHost(), version, temp);
                                                controller.background(new WorkerBackgroundAction(controller, fs.getPool(),
                                                        new SingleTransferWorker(session, null, transfer, new TransferOptions(),
                                                                new TransferSpeedometer(transfer), new DisabledTransferPrompt() {
                                                            @Override
                                                            public TransferAction prompt(final TransferItem file) {
                                                                // Every item is answered with comparison instead of
                                                                // showing a prompt, so the worker never waits for
                                                                // user input.
                                                                return TransferAction.comparison;
                                                            }
                                                        }, new DisabledTransferErrorCallback(), controller, new DisabledStreamListener(),
                                                                LoginCallbackFactory.get(controller), NotificationServiceFactory.get()) {
                                                            @Override
                                                            public void cleanup(final Boolean result) {
                                                                // The session is released before the result is
                                                                // checked, so it goes back to the pool whether or
                                                                // not the download succeeded.
                                                                pool.release(session);
                                                                // The preview opens only when the worker reports
                                                                // success; on failure nothing is shown.
                                                                if(result) {
                                                                    quicklook.select(Collections.singletonList(temp));
                                                                    quicklook.open();
                                                                }
                                                            }
                                                        }
                                                ));
                                            }
                                            catch(RuntimeException e) {
                                                // Released when constructing the transfer or
                                                // scheduling the action throws.
                                                pool.release(session);
                                                // Rethrowing keeps the runtime failure visible to
                                                // the caller after the session has been returned.
                                                throw e;
                                            }
                                        }
                                        catch(BackgroundException e) {
                                            // A BackgroundException, such as a failure to borrow a
                                            // session, is only logged and gives the user no
                                            // feedback.
                                            VersionsMenuItemBuilder.log.warn(String.format("Ignore failure %s", e));
                                        }
                                    }
                                }
                        ));
                    }
                    // When both preferences are off, each version item is added without children.
                    if(preferences.getBoolean("nativity.contextmenu.versions.restore.enable")) {
                        item.addContextMenuItem(attach(fs, new ContextMenuItem(
                                LocaleFactory.localizedString("Revert", "Main")),
                                new MenuItemSelectionHandler() {
                                    @Override
                                    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
                                        // The worker is given a one-element list holding the
                                        // version captured from the loop, and it runs on the pool
                                        // of the filesystem passed to the handler.
                                        controller.background(new WorkerBackgroundAction(controller, fs.getPool(),
                                                new RevertWorker(Collections.singletonList(version)) {
                                                    @Override
                                                    public void cleanup(final List<Path> result) {
                                                        // Cleanup ignores the result list and reloads every
                                                        // entry passed to the handler, not just the file
                                                        // whose version was picked.
                                                        for(final FilesystemEntry selected : list) {
                                                            new InvalidatingReloadService(fs.getOperations(), reloadService).reload(selected.remote, selected.local);
                                                        }
                                                    }
                                                }));
                                    }
                                }
                        ));
                    }
                    // The version item is added even when neither action is enabled.
                    main.addContextMenuItem(item);
                }
            }
        }
        // When no version item was added, the Versions entry stays in the menu but is shown
        // disabled.
        if(main.getContextMenuItems().isEmpty()) {
            main.setEnabled(false);
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Add menu %s", main));
        }
        // The result always holds exactly one item.
        return Collections.singletonList(main);
    }

    /**
     * Selecting the main item itself does nothing; all actions run through the handlers attached
     * to the version subitems.
     */
    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> selected) {
    }
}
