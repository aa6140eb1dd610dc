/*
 * Combines several status services by asking each one in constructor order and returning the first
 * status whose state is not unknown. If every service answers unknown, or the chain is empty, the
 * result defaults to remote.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;

import java.util.Arrays;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChainedFileStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(ChainedFileStatusService.class.getName());

    private final FileStatusService[] chain;

    /**
     * Argument order is priority order: earlier services shadow later ones.
     */
    public ChainedFileStatusService(final FileStatusService... status) {
        this.chain = status;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        for(FileStatusService service : chain) {
            final Status status = service.getStatus(file, flags);
            switch(status.getState()) {
                case unknown:
                    // Try next service in line
                    continue;
                default:
                    log.debug("Return {} status for file {} determined by service {}", status, file, service);
                    return status;
            }
        }
        // An empty chain reaches this line straight away and reports remote.
        log.debug("Return {} status for file {} with unknown status from chain {}", SyncState.remote, file, Arrays.toString(chain));
        return new Status(SyncState.remote);
    }
}
