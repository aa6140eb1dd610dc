/*
 * Derives an error status from two metadata sources. The first is an error dictionary on the
 * file's own cache copy, which wins and is returned with its single deserialized exception. The
 * second is an errors dictionary on the cache root directory, holding one serialized failure per
 * entry. Every failure whose operation's remote path passes isChild against the queried file is
 * gathered into a set, but only while that file still exists in the cache. No match in either
 * source gives unknown, so a chain continues.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(ErrorStatusService.class.getName());

    private final LocalCache cache;

    private final MetadataService metadata;

    public ErrorStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        final Local local = cache.toLocal(file);
        final NSDictionary error = metadata.read(local, MetadataStorage.Key.error);
        if(null != error) {
            SerializableOperationException exception = new DefaultExceptionSerializer().deserialize(error);
            if(log.isDebugEnabled()) {
                log.debug(String.format("Return error status for file %s with failure %s", file, exception));
            }
            return new Status(SyncState.error, exception);
        }
        // Read from cache.getDirectory(), so one shared list serves every file queried.
        final NSDictionary errors = metadata.read(cache.getDirectory(), MetadataStorage.Key.errors);
        if(null != errors) {
            // The HashSet removes duplicates only as far as the exception's equals and hashCode
            // treat them as equal.
            Set<SerializableOperationException> exceptions = new HashSet<SerializableOperationException>();
            for(Map.Entry<String, NSObject> entry : errors.entrySet()) {
                // The entry keys are ignored. Each value is cast to NSDictionary and deserialized
                // again on every call.
                SerializableOperationException exception = new DefaultExceptionSerializer().deserialize((NSDictionary) entry.getValue());
                final Path remote = exception.getOperation().getRemote();
                if(remote.isChild(file)) {
                    // Check if file still exists in local cache
                    if(cache.toLocal(file).exists()) {
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Return error status from list in metadata for file %s with failure %s", file, exception));
                        }
                        exceptions.add(exception);
                    }
                }
            }
            // If no entry matched, the method falls through to unknown.
            if(!exceptions.isEmpty()) {
                return new Status(SyncState.error, exceptions);
            }
        }
        return new Status(SyncState.unknown);
    }
}
