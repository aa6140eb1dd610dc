/*
 * Combines several status services by priority. Each service is asked in constructor-argument
 * order, and the first status that is not unknown is returned. When every service answers unknown,
 * or the chain is empty, the file is reported as remote.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChainedFileStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(ChainedFileStatusService.class.getName());

    private final FileStatusService[] chain;

    /**
     * Argument order sets the priority. The array is stored as given and is not copied.
     */
    public ChainedFileStatusService(FileStatusService... status) {
        this.chain = status;
    }

    @Override
    public Status getStatus(final Path file) {
        for(FileStatusService service : chain) {
            final Status status = service.getStatus(file);
            switch(status.getState()) {
                case unknown:
                    continue;
                default:
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Return %s status for file %s determined by service %s", status, file, service));
                    }
                    return status;
            }
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Return online status for file %s", file));
        }
        // Fallback when no service in the chain recognises the file.
        return new Status(SyncState.remote);
    }
}
