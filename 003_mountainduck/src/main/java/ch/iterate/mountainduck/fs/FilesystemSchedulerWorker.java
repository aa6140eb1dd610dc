/*
 * Starts a session's repeating background scheduler for a mounted filesystem and later stops it.
 * run looks up the session's Scheduler feature, keeps it in a field and starts it repeating.
 * shutdown uses that same field, so it only acts after run has found a scheduler.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.DisabledPasswordCallback;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Scheduler;
import ch.cyberduck.core.worker.Worker;

import org.apache.log4j.Logger;

public class FilesystemSchedulerWorker extends Worker<Void> {

    private static final Logger log = Logger.getLogger(FilesystemSchedulerWorker.class.getName());

    private SessionFilesystem fs;

    private Scheduler scheduler;

    public FilesystemSchedulerWorker(SessionFilesystem fs) {
        this.fs = fs;
    }

    @Override
    public Void run(final Session<?> session) throws BackgroundException {
        // Kept in the field so shutdown can reach the same instance; if the session lacks the
        // feature, the field stays null and nothing is started or stopped.
        scheduler = session.getFeature(Scheduler.class);

        if (null != scheduler) {
            if (log.isInfoEnabled()) {
                log.info(String.format("Run repeating scheduler %s for mount %s", scheduler, fs));
            }
            scheduler.repeat(new DisabledPasswordCallback());
        }
        return null;
    }

    public void shutdown() {
        if (null != scheduler) {
            if (log.isInfoEnabled()) {
                log.info(String.format("Shutdown scheduler %s for mount %s", scheduler, fs));
            }
            scheduler.shutdown();
        }
    }
}
