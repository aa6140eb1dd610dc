/*
 * Turns a queued write into a request for the system file provider manager to modify the item's
 * contents, so that the upload is driven from the system side. The call blocks until the manager's
 * completion handler fires.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.sync.queue.QueueWriteSubmitter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;

public class FileProviderUploadSubmitter implements QueueWriteSubmitter {
    private static final Logger log = LogManager.getLogger(FileProviderUploadSubmitter.class.getName());

    private final FileProviderManagerInitializer provider;
    private final FileidMapper<String> fileid;

    public FileProviderUploadSubmitter(final FileProviderManagerInitializer manager, final FileidMapper<String> fileid) {
        this.provider = manager;
        this.fileid = fileid;
    }

    @Override
    public boolean write(final Local local, final Path file) throws BackgroundException {
        // The manager is looked up on every write rather than stored.
        final CallbackFileProviderManager manager = provider.find();

        // Request modification of the item contents
        log.debug("Request modification for file contents of {}", file);
        CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
            @Override
            public void call(final ID completionHandler) {
                // getOrCreate maps the remote path to an item identifier, creating a mapping when
                // the file has none yet.
                manager.requestModificationOfFields(fileid.getOrCreate(file),
                        1, completionHandler);
            }
        }).await(BackgroundActionState.running);
        // Returns true once the request has completed; failures surface as exceptions from the
        // await.
        return true;
    }
}
