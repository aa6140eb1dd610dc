/*
 * Wraps another FilesystemOperations so that open, touch, truncate, mkdir, rename, write and
 * delete first ask the matching remote feature (Write, Read, Delete, Touch, Directory or Move) to
 * preflight the operation before the call is passed on. A failed preflight is logged, shown to the
 * user through the alert callback and rethrown, so the wrapped operation never runs. Remote checks
 * are skipped when the proxy reports the file's sync state as SyncState.local. Creation checks are
 * skipped for names matched by the temporary-name blacklist. The checks in open are switched on
 * per host and per mode through preferences; the other methods check unconditionally.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.AlertCallback;
import ch.iterate.mountainduck.fs.status.FileStatusService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FailFastFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private static final Logger log = LogManager.getLogger(FailFastFilesystemOperations.class.getName());

    /**
     * Reports each preflight failure to the user before it is rethrown; one instance serves every
     * method of this wrapper.
     */
    private final AlertCallback alert = new NotificationServiceAlertCallback();

    private final FilesystemOperations<Inode> proxy;

    /**
     * Names treated as temporary: the built-in list chained with host-specific regular expressions
     * from the host property fs.filenames.temporary.host.regexp, which is read once here in the
     * constructor.
     */
    private final FilesystemFilenameBlacklist temporary;

    public FailFastFilesystemOperations(final FilesystemOperations<Inode> proxy) {
        super(proxy);
        this.proxy = proxy;
        this.temporary = new FilesystemFilenameBlacklistChain(new FilesystemFilenameBlacklist[]{
            FilesystemFilenameBlacklist.temporary,
            new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(proxy.getHost()
                .getProperty("fs.filenames.temporary.host.regexp")))
        });

    }

    @Override
    public void open(final Path file, final FilesystemCallbacks.Mode flags, final Long allocate, Application application) throws BackgroundException {
        // Fail early with any access permission error
        switch(flags) {
            case write:
                // Only regular files are checked, and only when the host enables write preflight;
                // opening a directory for write goes straight to the wrapped call.
                if(file.isFile() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.write.enable")) {
                    // A file in the local sync state skips the remote check; every other state
                    // triggers Write.preflight.
                    if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                        try {
                            proxy.getFeature(Write.class).preflight(file);
                        }
                        catch(BackgroundException failure) {
                            // The failure is logged and alerted here, then rethrown unchanged, so
                            // the caller sees the original exception and super.open is never
                            // reached.
                            log.warn(String.format("Fail fast with failure %s", failure));
                            alert.alert(proxy.getHost(), failure, new StringBuilder());
                            throw failure;
                        }
                    }
                }
                break;
            case read:
                if(file.isFile() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.read.enable")) {
                    if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                        try {
                            proxy.getFeature(Read.class).preflight(file);
                        }
                        catch(BackgroundException failure) {
                            log.warn(String.format("Fail fast with failure %s", failure));
                            alert.alert(proxy.getHost(), failure, new StringBuilder());
                            throw failure;
                        }
                    }
                }
                break;
            case delete:
                // Unlike read and write, delete has no isFile test, so directories opened for
                // delete are checked as well.
                if(HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.delete.enable")) {
                    if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                        try {
                            proxy.getFeature(Delete.class).preflight(file);
                        }
                        catch(BackgroundException failure) {
                            log.warn(String.format("Fail fast with failure %s", failure));
                            alert.alert(proxy.getHost(), failure, new StringBuilder());
                            throw failure;
                        }
                    }
                }
        }
        // Reached after a passing check, a disabled check, a file in the local state, or any mode
        // the switch does not list.
        super.open(file, flags, allocate, application);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Temporary names skip the check and go straight to proxy.touch. For other names the
        // parent is rebuilt with attributes from proxy.getattr, so Touch.preflight judges the
        // directory that will hold the new file.
        if(!temporary.contains(file)) {
            // Fail early with any access permission error
            final Path workdir = file.getParent().withAttributes(proxy.getattr(file.getParent()));
            try {
                proxy.getFeature(Touch.class).preflight(workdir, file.getName());
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        return proxy.touch(file);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        // Fail early with any access permission error
        if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            try {
                // Truncate is checked as a write: files not in the local state get Write.preflight
                // with no preference switch, unlike the write mode in open.
                proxy.getFeature(Write.class).preflight(file);
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        proxy.truncate(file, size);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        // Same pattern as touch, with Directory.preflight run on the attributed parent and the new
        // directory's name.
        if(!temporary.contains(directory)) {
            // Fail early with any access permission error
            final Path workdir = directory.getParent().withAttributes(proxy.getattr(directory.getParent()));
            try {
                proxy.getFeature(Directory.class).preflight(workdir, directory.getName());
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        return proxy.mkdir(directory);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // The check runs unless both source and target are temporary names; renaming a temporary
        // file onto a name the blacklist does not match is still checked, because the target is
        // not temporary.
        if(!temporary.contains(file) || !temporary.contains(target)) {
            // Fail early with any access permission error
            try {
                // For a source in the local state no Move preflight is made; instead creation of
                // the target in its parent is checked, as Directory or Touch preflight depending
                // on whether the target is a directory, and a temporary target skips even that.
                if(proxy.getStatus(file).getState() == FileStatusService.SyncState.local) {
                    if(!temporary.contains(target)) {
                        final Path workdir = target.getParent().withAttributes(proxy.getattr(target.getParent()));
                        if(target.isDirectory()) {
                            proxy.getFeature(Directory.class).preflight(workdir, target.getName());
                        }
                        else {
                            proxy.getFeature(Touch.class).preflight(workdir, target.getName());
                        }
                    }
                }
                else {
                    // For any other source, Move.preflight receives Optional.empty() instead of
                    // the target when the target is a temporary name.
                    proxy.getFeature(Move.class).preflight(file, temporary.contains(target) ? Optional.empty() : Optional.of(target));
                }
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        return proxy.rename(file, target);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        // Fail early with any access permission error
        if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            try {
                // Runs on every write call, so each chunk costs a status lookup and, for files not
                // in the local state, a Write.preflight before the data reaches the proxy.
                proxy.getFeature(Write.class).preflight(file);
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        return proxy.write(file, chunk, count, offset);
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        // Fail early with any access permission error
        if(proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            try {
                // Checked regardless of preferences, unlike the delete mode in open.
                proxy.getFeature(Delete.class).preflight(file);
            }
            catch(BackgroundException failure) {
                log.warn(String.format("Fail fast with failure %s", failure));
                alert.alert(proxy.getHost(), failure, new StringBuilder());
                throw failure;
            }
        }
        return super.delete(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FailFastFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
