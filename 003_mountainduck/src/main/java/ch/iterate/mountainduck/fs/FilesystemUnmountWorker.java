/*
 * Unmounts a filesystem. It asks the filesystem to pause with quit, blocks until that completes,
 * then unmounts. The mount registry is told the filesystem is disconnected in every outcome,
 * including exceptions. The result is true on success and false when LocalAccessDeniedException is
 * caught; other failures propagate as BackgroundException. Workers for the same host compare
 * equal.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.worker.Worker;

import com.google.common.base.Throwables;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemUnmountWorker extends Worker<Boolean> {
    private static final Logger log = LogManager.getLogger(FilesystemUnmountWorker.class.getName());

    private final FilesystemMountRegistry registry;
    private final Filesystem fs;

    public FilesystemUnmountWorker(final Filesystem fs) {
        // Uses the shared registry returned by FilesystemMountRegistry.get().
        this(fs, FilesystemMountRegistry.get());
    }

    public FilesystemUnmountWorker(final Filesystem fs, final FilesystemMountRegistry registry) {
        this.registry = registry;
        this.fs = fs;
    }

    @Override
    public Boolean initialize() {
        // False is the result reported before run completes.
        return false;
    }

    @Override
    public Boolean run(final Session session) throws BackgroundException {
        try {
            try {
                // Request to quit operations before unmount
                fs.pause(Filesystem.Pause.quit).get();
            }
            catch(InterruptedException e) {
                log.warn("Interrupt failure {}", e.toString());
                // Restores the interrupt flag cleared by the catch, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new BackgroundException(e);
            }
            catch(ExecutionException e) {
                log.warn("Unhandled failure {}", e.toString());
                final Throwable t = e.getCause();
                // A BackgroundException cause is rethrown unchanged; any other cause is wrapped.
                // The unmount is skipped in both cases.
                Throwables.throwIfInstanceOf(t, BackgroundException.class);
                throw new BackgroundException(t);
            }
            fs.unmount();
        }
        catch (LocalAccessDeniedException e) {
            log.warn("Ignore unmount failure {}", e.toString());
            return false;
        }
        finally {
            // Runs even when pause or unmount throws, so the registry never keeps a filesystem
            // this worker tried to unmount.
            registry.disconnected(fs);
        }
        return true;
    }

    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Disconnecting {0}", "Status"),
                fs.getHost().getHostname());
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof FilesystemUnmountWorker)) {
            return false;
        }
        FilesystemUnmountWorker that = (FilesystemUnmountWorker) o;
        // Equality compares only the hosts, so a second unmount request for the same host matches
        // the first.
        return Objects.equals(fs.getHost(), that.fs.getHost());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fs.getHost());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemUnmountWorker{");
        sb.append("fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
