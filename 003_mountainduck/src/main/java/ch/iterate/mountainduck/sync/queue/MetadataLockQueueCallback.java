/*
 * Looks up the lock id stored in a file's metadata. It reads the lockid entry through the metadata
 * service and returns that value as a string, or null.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class MetadataLockQueueCallback implements LockQueueCallback {
    private final MetadataService<Path> metadata;

    public MetadataLockQueueCallback(final MetadataService<Path> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getLock(Path file) {
        // Returns null both when no dictionary exists and when the dictionary has no lockid value,
        // so callers cannot tell the two cases apart.
        final NSDictionary lockid = metadata.read(file, MetadataStorage.Key.lockid);
        if(lockid != null) {
            final NSObject value = lockid.objectForKey(MetadataStorage.Key.lockid.name());
            if(value != null) {
                return value.toString();
            }
        }
        return null;
    }
}
