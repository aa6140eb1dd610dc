/*
 * Asks an ordered list of status services for a file's state and returns the first answer that is
 * not unknown, so earlier services take precedence. A service answering unknown defers to the next
 * one. If every service does, or the list is empty, a new remote status is returned.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChainedMountStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(ChainedMountStatusService.class.getName());

    private final FileStatusService[] chain;

    public ChainedMountStatusService(final FileStatusService... status) {
        this.chain = status;
    }

    @Override
    public Status getStatus(final Path file) {
        for(FileStatusService service : chain) {
            final Status status = service.getStatus(file);
            switch(status.getState()) {
                case unknown:
                    // check next service
                    continue;
            }
            if(log.isDebugEnabled()) {
                log.debug(String.format("Return %s status for file %s determined by service %s", status, file, service));
            }
            return status;
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Return online status for file %s", file));
        }
        // For example, with two services both answering unknown, the loop ends without returning
        // and this remote status is built.
        return new Status(SyncState.remote);
    }
}
