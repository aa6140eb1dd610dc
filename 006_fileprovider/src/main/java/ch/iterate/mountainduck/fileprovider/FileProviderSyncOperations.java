/*
 * Builds the common sync operations used under the file provider, with a filename filter that
 * chains the built-in temporary-file blacklist and host-specific regular expressions from the
 * bookmark. The proxy, cache, metadata and listener are passed through unchanged.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklistChain;
import ch.iterate.mountainduck.fs.RegexFilesystemFilenameBlacklist;
import ch.iterate.mountainduck.sync.CommonSyncOperations;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class FileProviderSyncOperations extends CommonSyncOperations {

    public FileProviderSyncOperations(final SyncOperations proxy, final Host bookmark,
                                      final CacheFindCallback cache, final MetadataService<Path> metadata,
                                      final SyncQueue.Listener listener) {
        // The chain holds two filters: the fixed temporary blacklist first, then patterns read
        // from the bookmark property fs.filenames.temporary.host.regexp and split into a list by
        // PreferencesReader.toList.
        super(proxy, cache, metadata, new FilesystemFilenameBlacklistChain(new FilesystemFilenameBlacklist[]{
                FilesystemFilenameBlacklist.temporary,
                new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(bookmark.getProperty("fs.filenames.temporary.host.regexp")))}),
                listener);
    }
}
