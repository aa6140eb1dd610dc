/*
 * Update-checker handler that never handles an update itself, and before quitting pauses every
 * registered mount in sleep mode. Mounts are paused one after another, each waiting for its pause
 * to complete.
 */
package ch.iterate.mountainduck.updater;

import ch.cyberduck.core.updater.UpdateChecker;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PauseSyncUpdateHandler implements UpdateChecker.Handler {
    private static final Logger log = LogManager.getLogger(PauseSyncUpdateHandler.class.getName());

    private final FilesystemMountRegistry mounts
            = FilesystemMountRegistry.get();

    @Override
    public boolean handle(final UpdateChecker.Update item) {
        // Returning false means this handler takes no action on an offered update.
        return false;
    }

    @Override
    public void quit() {
        for(Filesystem mount : mounts.values()) {
            log.warn("Pause {}", mount);
            try {
                // Get blocks until this mount's pause finishes, so the pauses run strictly in
                // sequence.
                mount.pause(Filesystem.Pause.sleep).get();
            }
            catch(InterruptedException | ExecutionException e) {
                if(e instanceof InterruptedException) {
                    // This restores the interrupt flag that get cleared, so code further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }
                // The failure is only logged, and the loop goes on to pause the remaining mounts.
                log.warn("Failure {} pausing sync for mount {}", e, mount);
            }
        }
    }
}
