/*
 * Finds the remote working directory for a bookmark, mounts the filesystem there, sets its sync to
 * paused or resumed, and reveals the mount point. The constructor already registers the filesystem
 * with the registry. run does the work, and cleanup reports the outcome. A null working directory
 * counts as disconnected and removes the registry entry; any other is stored on the bookmark and
 * announced as connected. Without a session, the home comes from the bookmark's own settings and
 * the mount is paused with an error state.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Home;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.shared.DefaultHomeFinderService;
import ch.cyberduck.core.shared.DefaultPathHomeFeature;
import ch.cyberduck.core.shared.DelegatingHomeFeature;
import ch.cyberduck.core.shared.WorkdirHomeFeature;
import ch.cyberduck.core.worker.MountWorker;

import com.google.common.base.Throwables;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Open a new connection and update mount point
 */
public class FilesystemMountWorker extends MountWorker {
    private static final Logger log = LogManager.getLogger(FilesystemMountWorker.class.getName());

    private final Filesystem fs;

    private final FilesystemMountRegistry registry;

    private final RevealService reveal;

    private final Host bookmark;

    /**
     * Stays readwrite unless withOptions is called before run.
     */
    private Filesystem.Options options
        = Filesystem.Options.readwrite;

    public FilesystemMountWorker(final Filesystem fs,
                                 final RevealService reveal,
                                 final FilesystemMountRegistry registry,
                                 final ListProgressListener listener) {
        super(fs.getHost(), fs.getCache(), listener);
        this.fs = fs;
        this.reveal = reveal;
        // register returns the registry itself, so the filesystem sits in the map from
        // construction on, before any connection is made.
        this.registry = registry.register(fs);
        this.bookmark = fs.getHost();
    }

    public FilesystemMountWorker withOptions(final Filesystem.Options options) {
        this.options = options;
        return this;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        final Path workdir;
        if(null == session) {
            // No session: the bookmark's configured working directory and then its default path
            // are tried in order, with no remote listing.
            workdir = new DelegatingHomeFeature(new Home[]{new WorkdirHomeFeature(fs.getHost()), new DefaultPathHomeFeature(fs.getHost())}).find();
        }
        else {
            // Clears any working directory stored on the host, such as one that cleanup saved,
            // before the home finder lists the server.
            session.getHost().setWorkdir(null);
            workdir = this.list(session, new DefaultHomeFinderService(session));
        }
        log.info("Determined working directory {}", workdir);
        // The mount happens before pausing or resuming, whether or not there is a session.
        final Local mountpoint = fs.setup().mount(workdir, options);
        try {
            if(null == session) {
                log.warn("Pause disconnected filesystem {}", fs);
                // get() blocks until the pause completes; its boolean result is not checked here.
                fs.pause(Filesystem.Pause.error).get();
            }
            else {
                // Same key as the registry's global check, but read through the host's own
                // preferences.
                if(HostPreferencesFactory.get(fs.getHost()).getBoolean("fs.sync.queue.paused")) {
                    log.warn("Pause filesystem {} as sync is paused by user", fs);
                    if(!fs.pause(Filesystem.Pause.user).get()) {
                        log.warn("Failed pausing {}", fs);
                    }
                }
                else {
                    log.debug("Resume filesystem {}", fs);
                    if(!fs.resume(Filesystem.Resume.auto).get()) {
                        log.warn("Failed resuming {}", fs);
                    }
                }
            }
        }
        catch(InterruptedException e) {
            log.warn("Interrupt failure {}", e.toString());
            // Restores the interrupt flag before turning the interruption into a
            // BackgroundException.
            Thread.currentThread().interrupt();
            throw new BackgroundException(e);
        }
        catch(ExecutionException e) {
            log.warn("Unhandled failure {}", e.toString());
            final Throwable t = e.getCause();
            // A BackgroundException cause is rethrown unchanged; any other cause is wrapped.
            Throwables.throwIfInstanceOf(t, BackgroundException.class);
            throw new BackgroundException(t);
        }
        log.debug("Reveal mount point {}", mountpoint);
        reveal.reveal(mountpoint, false);
        log.debug("Return working directory {}", workdir);
        return workdir;
    }

    @Override
    public void cleanup(final Path workdir, final BackgroundException failure) {
        // A null working directory is taken as a failed mount, so the filesystem leaves the
        // registry and listeners get unmounted.
        if(null == workdir) {
            registry.disconnected(fs);
        }
        else {
            bookmark.setWorkdir(workdir);
            registry.connected(fs);
        }
        super.cleanup(workdir, failure);
    }

    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Opening {0} connection to {1}", "Status"),
            bookmark.getProtocol().getName(), bookmark.getHostname());
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(!(o instanceof FilesystemMountWorker)) return false;
        FilesystemMountWorker that = (FilesystemMountWorker) o;
        // Equality and the hash code both rest only on the filesystem's host, so two workers for
        // equal bookmarks are equal.
        return Objects.equals(fs.getHost(), that.fs.getHost());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fs.getHost());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemMountWorker{");
        sb.append("fs=").append(fs);
        sb.append(", bookmark=").append(bookmark);
        sb.append('}');
        return sb.toString();
    }
}
