/*
 * Collects failed operations relevant to a path from metadata. It takes the path's own error entry
 * and, for directories, each entry of the errors dictionary stored on the root whose operation
 * target lies under that directory. Every entry is deserialized into a
 * SerializableOperationException and gathered into one set. An empty set gives unknown so a chain
 * can go on; otherwise the status is error and carries the set.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.features.Home;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(ErrorStatusService.class.getName());

    private final MetadataService<Path> metadata;

    public ErrorStatusService(final MetadataService<Path> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        final Set<SerializableOperationException> exceptions = new HashSet<>();
        NSDictionary error = metadata.read(file, MetadataStorage.Key.error);
        if(error != null) {
            final SerializableOperationException exception = new DefaultExceptionSerializer().deserialize(error);
            log.debug("Add error status for file {} with failure {}", file, exception);
            exceptions.add(exception);
        }
        // Only directories aggregate failures of their descendants; a plain file reports its own
        // error entry alone.
        if(file.isDirectory()) {
            // Directory
            final NSDictionary errors = metadata.read(Home.root(), MetadataStorage.Key.errors);
            if(null != errors) {
                for(Map.Entry<String, NSObject> entry : errors.entrySet()) {
                    // Each value is cast to NSDictionary, so a stored value of another type throws
                    // ClassCastException here.
                    final SerializableOperationException exception = new DefaultExceptionSerializer().deserialize((NSDictionary) entry.getValue());
                    final Path remote = exception.getOperation().getRemote();
                    // Add status if within working directory
                    if(remote.isChild(file)) {
                        log.debug("Return error status from list in metadata for file {} with failure {}", file, exception);
                        exceptions.add(exception);
                    }
                }
            }
        }
        if(exceptions.isEmpty()) {
            return new Status(SyncState.unknown);
        }
        // Status carries every collected failure, not just the first one found.
        return new Status(SyncState.error, exceptions);
    }
}
