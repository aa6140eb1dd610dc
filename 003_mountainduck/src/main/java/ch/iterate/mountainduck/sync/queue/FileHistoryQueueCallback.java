/*
 * Turns queue events into file history entries. Discarded operations are recorded, and so are
 * failed operations, together with their failure. A failure is kept only when diagnostics classify
 * it as network, quota, application or login and the local file still exists. All other callbacks
 * go to the disabled callbacks given to the superclass.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.history.FileHistory;

/**
 * Add history on failure
 */
public class FileHistoryQueueCallback extends ProxyQueueCallbacks {

    private final FileHistory history;
    private final MountResolver mount;

    public FileHistoryQueueCallback(final FileHistory history, final MountResolver mount) {
        super(QueueCallbacks.DISABLED);
        this.history = history;
        this.mount = mount;
    }

    /**
     * Each entry holds the remote path and its resolved mount location. A discarded read is
     * recorded with remote origin and the other listed kinds with local origin. Only write keeps
     * the originating application. Operation kinds not listed in the switch add nothing.
     */
    @Override
    public void operationDiscarded(final SerializableOperation... operations) {
        for(SerializableOperation operation : operations) {
            final Path file = operation.getRemote();
            final Application application = operation.getApplication();
            switch(operation.getOperation()) {
                case read:
                    // Remember overwritten files
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.remote, Operation.read));
                    break;
                case write:
                    // Remember changed files
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.local, Operation.write, application));
                    break;
                case rename:
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.local, Operation.rename));
                    break;
                case delete:
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.local, Operation.delete));
                    break;
                case mkdir:
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.local, Operation.mkdir));
                    break;
            }
        }
    }

    @Override
    public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
        // Any other failure category adds nothing. The entry stores the current time in
        // milliseconds, the application and the failure itself. A null or no longer existing local
        // file also adds nothing.
        switch(new DefaultFailureDiagnostics().determine(failure)) {
            case network:
            case quota:
            case application:
            case login:
                final Local local = operation.getLocal();
                if(local != null) {
                    if(local.exists()) {
                        final Path file = operation.getRemote();
                        final Application application = operation.getApplication();
                        history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.local, operation.getOperation(), System.currentTimeMillis(), application, failure));
                    }
                }
                break;
        }
    }
}
