/*
 * Runs a repeating scheduler for each mounted filesystem that provides one, and shuts it down when
 * that filesystem is unmounted, tracking them in a map keyed by filesystem.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.DisabledPasswordCallback;
import ch.cyberduck.core.features.Scheduler;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchedulerMountRegistryListener implements FilesystemMountRegistry.Listener {
    private static final Logger log = LogManager.getLogger(SchedulerMountRegistryListener.class.getName());

    private final Map<Filesystem, Scheduler> workers = new HashMap<>();

    @Override
    public void mounted(final Filesystem fs) {
        final Scheduler scheduler = fs.getFeature(Scheduler.class);
        if(scheduler != null) {
            log.info("Run repeating scheduler {} for mount {}", scheduler, fs);
            // Storing the scheduler before starting it lets unmounted find it again, since the
            // filesystem is not asked for the feature a second time.
            workers.put(fs, scheduler); // Keep scheduler for shutdown
            scheduler.repeat(new DisabledPasswordCallback());
        }
    }

    @Override
    public void unmounted(final Filesystem fs) {
        // Stop worker scheduler
        final Scheduler scheduler = workers.remove(fs);
        // A filesystem that had no scheduler when it was mounted has no entry here, so nothing is
        // shut down for it.
        if(scheduler != null) {
            scheduler.shutdown(false);
        }
    }
}
