/*
 * Wraps filesystem operations so that each guarded call first runs FilesystemPreflight.preflight
 * with a capability that matches the operation, such as read, list, write, touch, create
 * directory, move or delete. A failure is sent to a per-host, rate-limited notification alert, and
 * then the call goes on to the wrapped operations. Paths whose sync status is SyncState.local skip
 * the check. Names matched by the temporary blacklist chain are exempt in open, touch, mkdir and
 * rename. The check is the first step of each call, so an exception it throws stops the forward.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.AlertCallback;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FailFastFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {

    /**
     * Same object as the superclass delegate. It is used directly for status lookups, preflight
     * capabilities and most forwarded calls.
     */
    private final FilesystemOperations<Inode> proxy;

    /**
     * The wrapped operations seen as a WorkdirRetrieval. The list method uses it to limit which
     * directories are checked.
     */
    private final WorkdirRetrieval workdir;

    /**
     * Combines the shared temporary and blacklist sets with host-specific patterns from the
     * "fs.filenames.temporary.host.regexp" preference.
     */
    private final FilesystemFilenameBlacklist temporary;

    /**
     * Alert target for preflight failures. Repeated alerts for the same host pass through a rate
     * limiter.
     */
    private final AlertCallback alert;

    public FailFastFilesystemOperations(final FilesystemOperations<Inode> proxy) {
        super(proxy);
        this.proxy = proxy;
        this.workdir = proxy;
        this.alert = new RateLimitingAlertCallback(new NotificationServiceAlertCallback(), proxy.getHost());
        this.temporary = new FilesystemFilenameBlacklistChain(FilesystemFilenameBlacklist.temporary, FilesystemFilenameBlacklist.blacklist,
                new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(proxy.getHost().getProperty("fs.filenames.temporary.host.regexp")))
        );
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        if (!temporary.contains(file)) {
            // Each requested mode is checked separately, so a read-and-write open runs both the
            // read and the write checks.
            for (FilesystemCallbacks.Mode flag : flags) {
                switch (flag) {
                    case read:
                        // A file is checked with ReadCapability and a directory with
                        // ListCapability. Both checks are gated by
                        // "fs.preflight.open.mode.read.enable".
                        if (file.isFile() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.read.enable")) {
                            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                                FilesystemPreflight.preflight(file, new FilesystemPreflight.ReadCapability(proxy),
                                        e -> alert.alert(proxy.getHost(), e));
                            }
                        }
                        if (file.isDirectory() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.read.enable")) {
                            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                                FilesystemPreflight.preflight(file, new FilesystemPreflight.ListCapability(proxy),
                                        e -> alert.alert(proxy.getHost(), e));
                            }
                        }
                        break;
                    case write:
                        // On write, a file gets WriteCapability and a directory gets
                        // TouchCapability, both gated by the write preference.
                        if (file.isFile() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.write.enable")) {
                            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                                FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(proxy),
                                        e -> alert.alert(proxy.getHost(), e));
                            }
                        }
                        if (file.isDirectory() && HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.write.enable")) {
                            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                                FilesystemPreflight.preflight(file, new FilesystemPreflight.TouchCapability(proxy),
                                        e -> alert.alert(proxy.getHost(), e));
                            }
                        }
                        break;
                    case delete:
                        // The delete check applies to files and directories alike.
                        if (HostPreferencesFactory.get(proxy.getHost()).getBoolean("fs.preflight.open.mode.delete.enable")) {
                            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                                FilesystemPreflight.preflight(file, new FilesystemPreflight.DeleteCapability(proxy),
                                        e -> alert.alert(proxy.getHost(), e));
                            }
                        }
                        break;
                }
            }
        }
        super.open(file, flags, allocate, application);
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        // Unlike open, block reads check on every call that is not local, with no preference
        // toggle or temporary-name exemption.
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.ReadCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        return proxy.read(file, chunk, offset, count);
    }

    @Override
    public void read(final Path file, final Local target, final Application application,
                     final StreamProgress progress, final StreamCancelation cancelation,
                     final StreamListener listener) throws BackgroundException {
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.ReadCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        proxy.read(file, target, application, progress, cancelation, listener);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        if (proxy.getStatus(directory).getState() != FileStatusService.SyncState.local) {
            // Only directories for which isChild holds against the working directory are checked.
            if (directory.isChild(workdir.getWorkdir())) {
                FilesystemPreflight.preflight(directory, new FilesystemPreflight.ListCapability(proxy),
                        e -> alert.alert(proxy.getHost(), e));
            }
        }
        return proxy.list(directory, listener, filter);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        if (!temporary.contains(file)) {
            // The check runs on the parent, with attributes refreshed by getattr, because the file
            // being created is judged by what its folder allows. The new name is passed along.
            final Path workdir = file.getParent().withAttributes(proxy.getattr(file.getParent()));
            if (proxy.getStatus(workdir).getState() != FileStatusService.SyncState.local) {
                FilesystemPreflight.preflight(workdir, new FilesystemPreflight.TouchCapability(proxy, file.getName()),
                        e -> alert.alert(proxy.getHost(), e));
            }
        }
        return proxy.touch(file);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        proxy.truncate(file, size);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        if (!temporary.contains(directory)) {
            // Same approach as touch: the parent is checked for permission to create a
            // subdirectory of this name.
            final Path workdir = directory.getParent().withAttributes(proxy.getattr(directory.getParent()));
            if (proxy.getStatus(workdir).getState() != FileStatusService.SyncState.local) {
                FilesystemPreflight.preflight(workdir, new FilesystemPreflight.DirectoryCapability(proxy, directory.getName()),
                        e -> alert.alert(proxy.getHost(), e));
            }
        }
        return proxy.mkdir(directory);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // The check is skipped only when both source and target are temporary. A temporary file
        // renamed onto a regular name is still checked.
        if (!temporary.contains(file) || !temporary.contains(target)) {
            if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
                // When the target is temporary, MoveCapability gets no destination, so only the
                // source side is checked.
                FilesystemPreflight.preflight(file, new FilesystemPreflight.MoveCapability(proxy, temporary.contains(target) ? Optional.empty() : Optional.of(target)),
                        e -> alert.alert(proxy.getHost(), e));
            }
            else if (!temporary.contains(target)) {
                // A local source has nothing remote to move, so the target's parent is checked for
                // creating a directory or a file, depending on the target's type.
                final Path workdir = target.getParent().withAttributes(proxy.getattr(target.getParent()));
                if (target.isDirectory()) {
                    FilesystemPreflight.preflight(workdir, new FilesystemPreflight.DirectoryCapability(proxy, target.getName()),
                            e -> alert.alert(proxy.getHost(), e));
                }
                else {
                    FilesystemPreflight.preflight(workdir, new FilesystemPreflight.TouchCapability(proxy, target.getName()),
                            e -> alert.alert(proxy.getHost(), e));
                }
            }
        }
        return proxy.rename(file, target);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        // Block writes are checked on every call that is not local, with no preference toggle.
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        return proxy.write(file, chunk, count, offset);
    }

    @Override
    public void write(final Path file, final Local source, final Application application,
                      final StreamProgress progress, final StreamCancelation cancelation,
                      final StreamListener listener) throws BackgroundException {
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        // Streamed writes and deletes are forwarded through the superclass rather than straight to
        // the proxy.
        super.write(file, source, application, progress, cancelation, listener);
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        if (proxy.getStatus(file).getState() != FileStatusService.SyncState.local) {
            FilesystemPreflight.preflight(file, new FilesystemPreflight.DeleteCapability(proxy),
                    e -> alert.alert(proxy.getHost(), e));
        }
        return super.delete(file, recursive);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FailFastFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
