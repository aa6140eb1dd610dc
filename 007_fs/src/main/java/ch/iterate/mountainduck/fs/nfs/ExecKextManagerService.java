/*
 * Loads a kernel extension by running /sbin/kextload -b with the bundle identifier and blocking
 * until the process exits; any failure surfaces as a BackgroundException or one of its subtypes.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecKextManagerService implements KextManager {
    private static final Logger log = LogManager.getLogger(ExecKextManagerService.class.getName());

    @Override
    public void load(final String bundleId) throws BackgroundException {
        try {
            int error = new ProcessBuilder("/sbin/kextload", "-b", bundleId).start().waitFor();
            // A nonzero exit status counts as failure: it is logged, then wrapped with its code,
            // which the exception also passes to strerror for its message.
            if(0 != error) {
                log.warn("Loading kext {} returned error code {}", bundleId, error);
                throw new MountAccessDeniedException(error);
            }
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        catch(InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BackgroundException(e);
        }
    }
}
