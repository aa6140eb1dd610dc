/*
 * Handles conflicts for renames queued for sync, on top of SyncQueueWriteFilter. Every file is
 * accepted. Conflict detection in apply runs only when fs.sync.rename.conflict.detect is true, and
 * the action comes from separate preferences for files and directories. For files, resolve returns
 * early only when the comparison is unknown and fs.sync.rename.conflict.comparison.unknown.ignore
 * is set. Every other case, including equal, reaches the superclass resolution.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.cache.CacheAttributesCallback;
import ch.iterate.mountainduck.sync.cache.CachePlaceholderCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prepare rename for synchronization queue
 */
public class SyncQueueRenameFilter extends SyncQueueWriteFilter {
    private static final Logger log = LogManager.getLogger(SyncQueueRenameFilter.class.getName());

    private final PreferencesReader preferences;

    public SyncQueueRenameFilter(final Session<?> session,
                                 final Cache<Path> caching,
                                 final MetadataService<Path> metadata,
                                 final MountResolver mount,
                                 final CachePlaceholderCallback placeholder,
                                 final CacheAttributesCallback setattr,
                                 final UploadFilterOptions options) {
        super(session, caching, metadata, placeholder, setattr, mount, options);
        this.preferences = HostPreferencesFactory.get(session.getHost());
    }

    @Override
    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // Renames are never filtered out at this stage.
        return true;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status,
                      final ProgressListener listener) throws BackgroundException {
        // With detection off, the superclass apply is not called, so no conflict check runs for
        // the rename.
        if(preferences.getBoolean("fs.sync.rename.conflict.detect")) {
            super.apply(file, local, status, listener);
        }
    }

    @Override
    protected TransferAction action(final Path file) {
        final TransferAction action;
        // Anything that is not a file, such as a directory, reads the directory action key. The
        // name is parsed with TransferAction.forName on every call.
        if(file.isFile()) {
            action = TransferAction.forName(preferences.getProperty("fs.sync.rename.conflict.file.action"));
        }
        else {
            action = TransferAction.forName(preferences.getProperty("fs.sync.rename.conflict.directory.action"));
        }
        return action;
    }

    @Override
    protected void resolve(final Path file, final Comparison comparison, final TransferStatus status, final TransferAction action) throws BackgroundException {
        // Only files get special handling here; directories go straight to super.resolve.
        if(file.isFile()) {
            switch(comparison) {
                // An equal comparison only logs and breaks out of the switch, so control still
                // reaches super.resolve below. The upload filter returns in the same case instead.
                case equal:
                    log.warn(String.format("Overwrite %s", file));
                    break;
                // An unknown comparison without the ignore preference leaves the switch and is
                // resolved by the superclass like any other comparison.
                case unknown:
                    if(preferences.getBoolean("fs.sync.rename.conflict.comparison.unknown.ignore")) {
                        log.warn(String.format("Overwrite %s for comparison %s", file, comparison));
                        return;
                    }
            }
        }
        super.resolve(file, comparison, status, action);
    }
}
