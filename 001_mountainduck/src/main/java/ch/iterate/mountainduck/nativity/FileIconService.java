/*
 * Answers the native extension's per-file overlay icon queries and tells it when icons are stale.
 * The constructor obtains the file icon control, enables icons and wraps the given status
 * listener. The refresh overloads forward sync, indexer or transfer status to the current
 * listener. For sync status they also ask the extension to refresh icons for the paths whose
 * operations pass the filters. getIconForFile maps a path through the inherited select and encodes
 * either the decrypted-vault type or the filesystem's badge as a shifted bit value. The listener
 * is held in an AtomicReference so withListener can replace it and each refresh reads one
 * listener.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.DisabledBackgroundStatusListener;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.MountRegistryBackgroundStatusListener;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.modules.fileicon.FileIconControl;
import com.liferay.nativity.modules.fileicon.FileIconControlCallback;
import com.liferay.nativity.modules.fileicon.FileIconControlUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileIconService extends FilesystemNativityService implements FileIconControlCallback, FileBadgeService {
    private static final Logger log = LogManager.getLogger(FileIconService.class.getName());

    /**
     * Single-bit values 1 and 2, so they can be combined or tested with bitwise operators.
     */
    protected final static int TYPE_ENCRYPTION = 1;
    protected final static int TYPE_SYNC = 0x1 << 1;

    private final FileIconControl icon;
    /**
     * Both the constructor and withListener wrap the supplied listener in a
     * MountRegistryBackgroundStatusListener before storing it.
     */
    private final AtomicReference<BackgroundStatusListener> listener
            = new AtomicReference<>();

    private final Preferences preferences
            = PreferencesFactory.get();

    public FileIconService(final NativityControl instance) {
        // Without a listener argument, a DisabledBackgroundStatusListener is the one that gets
        // wrapped.
        this(instance, new DisabledBackgroundStatusListener());
    }

    public FileIconService(final NativityControl instance, final BackgroundStatusListener listener) {
        super(instance);
        this.icon = FileIconControlUtil.getFileIconControl(instance, this);
        this.icon.enableFileIcons();
        this.listener.set(new MountRegistryBackgroundStatusListener(listener));
    }

    @Override
    public void register(final Icon badge) {
        // The numeric badge id is registered as its decimal string, so id 4 is sent as "4".
        icon.registerIconWithId(badge.name, badge.description, String.valueOf(badge.id));
    }

    @Override
    public void refresh(final Map<Local, PathOperation> files, final SyncQueue.Status status) {
        final BackgroundStatusListener l = listener.get();
        log.debug("Notify listener {} with status {}", l, status);
        // The listener is notified before any path filtering, so the status reaches it even when
        // no file qualifies for an icon refresh.
        l.refresh(status);
        // Cheaper status refreshes with smaller set of files
        final Set<String> paths = new HashSet<>();
        for(Map.Entry<Local, PathOperation> file : files.entrySet()) {
            final PathOperation operation = file.getValue();
            if(this.filter(file.getKey())) {
                // Timestamp, chmod, lock and unlock operations are filtered out, so these changes
                // never trigger an icon refresh for the file.
                if(this.filter(operation.operation)) {
                    final String local = file.getKey().getAbsolute();
                    paths.add(local);
                }
            }
        }
        // The native call is skipped entirely when no path passed the filters.
        if(!paths.isEmpty()) {
            log.debug("Refresh badge for files {}", paths);
            // Invalidate cached icon with new status
            icon.refreshIcons(paths.toArray(new String[paths.size()]));
        }
    }

    @Override
    public void refresh(final Map<Local, PathOperation> files, final DirectoryIndexer.Status status) {
        final BackgroundStatusListener l = listener.get();
        log.debug("Notify listener {} with status {}", l, status);
        // Indexer status only reaches the listener; no icons are refreshed for it.
        l.refresh(status);
    }

    @Override
    public void refresh(final TransferProgress progress) {
        final BackgroundStatusListener l = listener.get();
        l.refresh(progress);
    }

    @Override
    public FileBadgeService withListener(final BackgroundStatusListener listener) {
        this.listener.set(new MountRegistryBackgroundStatusListener(listener));
        return this;
    }

    /**
     * Accepts every file; a subclass can override it to narrow which paths are refreshed.
     */
    protected boolean filter(final Local file) {
        return true;
    }

    protected boolean filter(final Operation operation) {
        // The switch has no default, so every operation not listed falls through and returns true.
        switch(operation) {
            case timestamp:
            case chmod:
            case lock:
            case unlock:
                return false;
        }
        return true;
    }

    @Override
    public int getIconForFile(String path) {
        log.debug("Lookup file icon for path {}", path);
        // The array always holds one path here, so select never takes its empty-selection branch
        // and only the filesystem containing this path can appear.
        final Map<Filesystem, List<FilesystemEntry>> selected = select(new String[]{path});
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : selected.entrySet()) {
            final Filesystem fs = entry.getKey();
            final List<FilesystemEntry> files = entry.getValue();
            for(FilesystemEntry file : files) {
                // The vault check runs before the sync badge, so a decrypted file gets the vault
                // value even when sync badges are enabled.
                if(preferences.getBoolean("nativity.badge.cryptomator.enable")) {
                    if(file.remote.getType().contains(AbstractPath.Type.decrypted)) {
                        // mask external reference bitwise
                        return 0x1 << AbstractPath.Type.decrypted.ordinal();
                    }
                }
                if(preferences.getBoolean("nativity.badge.sync.enable")) {
                    final FileOverlayIconService.Badge status = fs.getBadge(file.remote);
                    log.debug("Return badge {} for path {}", status, path);
                    // mask external reference bitwise
                    return 0x2 << status.ordinal();
                }
            }
        }
        log.warn("No file icon for path {}", path);
        // Reached when the path lies outside every non-integrated mount, when its remote path
        // could not be resolved, or when both badge preferences are off.
        return -1;
    }

}
