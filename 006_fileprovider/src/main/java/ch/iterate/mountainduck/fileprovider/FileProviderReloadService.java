/*
 * Answers any reload request by signaling the system to re-enumerate the working set container
 * through the lazily obtained manager. Failures to obtain the manager are logged and dropped.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;

/**
 * Signals the working set enumerator to reload
 */
public class FileProviderReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(FileProviderReloadService.class.getName());

    private final FileProviderManagerInitializer provider;

    public FileProviderReloadService(final FileProviderManagerInitializer provider) {
        this.provider = provider;
    }

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, Change> files) {
        // The selection, local file and change map are ignored; every reload signals the whole
        // working set.
        this.signal();
    }

    public void signal() {
        try {
            final CallbackFileProviderManager manager = provider.find();
            // The signal call is wrapped in a callable that receives the completion handler to
            // pass to the manager.
            CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                @Override
                public void call(final ID completionHandler) {
                    log.debug("Signal enumerator for {}", "NSFileProviderWorkingSetContainerItemIdentifier");
                    manager.signalEnumeratorForContainer(
                            "NSFileProviderWorkingSetContainerItemIdentifier", completionHandler);
                }
            });
        }
        catch(BackgroundException e) {
            // Only failures to obtain the manager are caught here; the reload then does nothing.
            log.warn("Ignore failure {} obtaining manager", e.toString());
        }
    }
}
