/*
 * Applies attribute changes from the server to a cached file. The setattr method compares the
 * incoming attributes with the server metadata stored earlier for the cache file. If there is no
 * stored metadata, or the attributes differ, it saves the new attributes through the cache and
 * returns true; if they are equal, it logs and returns false. For a regular file whose attributes
 * changed while deletelocalonly is set, it also records a remote write in the history and, if the
 * preference is on, posts a notification with a Show label.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultSetattrCallback implements CacheSetattrCallback {
    private static final Logger log = LogManager.getLogger(DefaultSetattrCallback.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final FileHistory history;

    public DefaultSetattrCallback(final Host bookmark,
                                  final LocalCache<?> cache,
                                  final MetadataService<?> metadata,
                                  final FileHistory history) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.history = history;
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attr, final Local local, final boolean deletelocalonly) {
        final NSDictionary meta = metadata.read(local, MetadataStorage.Key.metadata);
        // With no stored metadata there is nothing to compare against, so the attributes are saved
        // unconditionally.
        if(null == meta) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("No previous metadata from server for file %s", file));
            }
            cache.setattr(file, attr, deletelocalonly);
            return true;
        }
        // The stored dictionary is deserialized to PathAttributes and compared with equals against
        // the incoming attributes.
        if(!new PathAttributesDictionary().deserialize(meta).equals(attr)) {
            // Directories, and calls without deletelocalonly, update the cache silently with no
            // history entry or notification.
            if(file.isFile() && deletelocalonly) {
                // History and notifications for metadata changes
                history.add(new FileHistory.Item(file, cache.toMount(file), FileHistory.Item.Origin.remote, Operation.write));
                if(PreferencesFactory.get().getBoolean("fs.sync.notification.metadata")) {
                    NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark), cache.toMount(file).getAbsolute(),
                            LocaleFactory.localizedString("File Updated", "Disk"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable"));
                }
            }
            cache.setattr(file, attr, deletelocalonly);
            return true;
        }
        // Equal attributes leave the cache untouched and return false.
        log.warn(String.format("Skip updating metadata for %s", file));
        return false;
    }
}
