/*
 * Mounts a remote session as a local volume through a native library reached over a loopback NFS
 * service. mount fills the delegate struct with one callback per filesystem operation, then hands
 * it to kfs_mount; each callback turns the native path into a Path, runs a worker or stream call,
 * and on failure sets the native error code through KfsReturnCodeMapper. The callbacks share the
 * path-to-integer file id mapper, the read and write flush schedulers and the listing listener, so
 * an earlier operation on a file can affect a later one. The constructor borrows a numeric
 * identifier from a static pool and unmount gives it back, so each instance holds one identifier
 * from construction until unmount.
 */
package ch.iterate.mountainduck.fs.kfs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.HostKeyCallbackFactory;
import ch.cyberduck.core.HostPasswordStore;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.PasswordStoreFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.filter.DownloadRegexFilter;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.unicode.NFCNormalizer;
import ch.cyberduck.fs.Filesystem;
import ch.iterate.mountainduck.exception.UnsupportedException;
import ch.iterate.mountainduck.fs.ConnectCallback;
import ch.iterate.mountainduck.fs.DisabledConnectCallback;
import ch.iterate.mountainduck.fs.FilesystemCreateDirectoryWorker;
import ch.iterate.mountainduck.fs.FilesystemDeleteWorker;
import ch.iterate.mountainduck.fs.FilesystemIncrementalListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemListWorker;
import ch.iterate.mountainduck.fs.FilesystemMoveWorker;
import ch.iterate.mountainduck.fs.FilesystemPathCache;
import ch.iterate.mountainduck.fs.FilesystemPermissionWorker;
import ch.iterate.mountainduck.fs.FilesystemSymlinkWorker;
import ch.iterate.mountainduck.fs.FilesystemTimestampWorker;
import ch.iterate.mountainduck.fs.FilesystemTouchWorker;
import ch.iterate.mountainduck.fs.PooledSessionFilesystem;
import ch.iterate.mountainduck.fs.SessionFilesystem;
import ch.iterate.mountainduck.io.Marker;
import ch.iterate.mountainduck.io.StreamFlushScheduler;
import ch.iterate.mountainduck.threading.WorkerExecutor;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Final subclass of the pooled session filesystem whose instance fields are shared by every
 * callback registered in mount, so all callbacks of one mount see the same file ids, flush
 * schedules and listing state.
 */
public final class KfsFilesystem extends PooledSessionFilesystem {
    private static final Logger log = Logger.getLogger(KfsFilesystem.class.getName());

    // C API
    private final KfsLibrary fs = KfsLibrary.get();

    /**
     * Callbacks and options handed to the native library when mounting.
     */
    protected final KfsLibrary.kfsfilesystem delegate
            = new KfsLibrary.kfsfilesystem();

    /**
     * NFS port and mount managers.
     */
    private final NfsProgramRegistry nfs = NfsProgramRegistry.get();

    /**
     * Pool of numeric filesystem identifiers
     */
    private static KfsFilesystemIdentifierPool identifiers
            = new KfsFilesystemIdentifierPool();

    /**
     * Applied to every entry name in readdir before it is appended to the native contents.
     */
    private final NFCNormalizer normalizer = new NFCNormalizer();

    /**
     * Boxed so that null can mark a released identifier: set from the pool in the constructor and
     * set to null in unmount, which makes a second unmount fail at its null check.
     */
    private Integer identifier;

    /**
     * Determine if file may be created
     */
    private final Filter<Path> filter
            = new DownloadRegexFilter();

    /**
     * Read on each callback rather than cached, so the listing cache flag, cache expiry and stream
     * timeouts are looked up at the time of the call.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Schedules flush of pending writes
     */
    private final StreamFlushScheduler writeflush
            = new StreamFlushScheduler(this, SessionFilesystem.Mode.write);

    /**
     * Counterpart of writeflush for read streams: read purges it for the file before reading and
     * schedules it again afterwards with a marker at the end of the bytes read.
     */
    private final StreamFlushScheduler readflush
            = new StreamFlushScheduler(this, SessionFilesystem.Mode.read);

    /**
     * No stable file id provided
     */
    private final IntegerFileidMapper fileid
            = new IntegerFileidMapper();

    /**
     * Stays null until kfs_mount has returned zero, so getWorkdir reports null for a failed or not
     * yet started mount.
     */
    private Path workdir;

    /**
     * Filled by the FilesystemListWorker that readdir starts at cookie zero and drained by readdir
     * over one or more calls.
     */
    private final FilesystemIncrementalListProgressListener listener;

    /**
     * Captured once when the class loads, in milliseconds; stat uses it for any unknown (-1)
     * timestamp, so repeated stats of the same file report one stable time instead of the current
     * clock.
     */
    private static final long STATIC_TIMESTAMP = System.currentTimeMillis();

    /**
     * Convenience constructor that supplies a disabled connect callback and takes the login,
     * password and host key callbacks and the password store from their factories, the host key
     * one keyed by the bookmark's protocol.
     */
    public KfsFilesystem(final Controller controller,
                         final Host bookmark, final FilesystemPathCache cache) {

        this(controller, new DisabledConnectCallback(), bookmark, cache,
                LoginCallbackFactory.get(controller),
                PasswordCallbackFactory.get(controller),
                HostKeyCallbackFactory.get(controller, bookmark.getProtocol()),
                PasswordStoreFactory.get());
    }

    /**
     * Full constructor; the identifier and listener set here are used by the callbacks later
     * installed in mount.
     */
    public KfsFilesystem(final Controller controller, final ConnectCallback callback,
                         final Host bookmark, final FilesystemPathCache cache,
                         final LoginCallback login, final PasswordCallback password,
                         final HostKeyCallback key, final HostPasswordStore keychain) {
        super(controller, callback, bookmark, cache, login, password, key, keychain);
        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Obtained filesystem library %s", fs));
        }
        this.withAutoclose(true);
        // Taken at construction, not at mount, and returned to the pool only in unmount's finally
        // block.
        this.identifier = identifiers.borrow();
        this.listener = new FilesystemIncrementalListProgressListener(bookmark, controller);
    }

    /**
     * Every callback must be assigned to the delegate before kfs_mount receives it. The volume
     * argument is the base for resolving native paths in the callbacks, while the inherited
     * this.volume supplies the mount point handed to the native options and the prefix of readlink
     * targets.
     */
    public void mount(final Path volume, final Filesystem.Options options) throws BackgroundException {
        if(log.isLoggable(Level.INFO)) {
            log.info(String.format("Mount %s with options %s", volume, options));
        }
        // Stats
        delegate.statfs = new KfsLibrary.kfsstatfs_f() {
            @Override
            public boolean apply(final String path, final KfsLibrary.kfsstatfs stat, final IntByReference error, final Pointer context) {
                try {
                    final Quota.Space quota;
                    quota = quota();
                    stat.free = quota.available;
                    // addExact throws ArithmeticException on long overflow instead of wrapping to
                    // a negative size; that case and a quota failure both fall back to
                    // Long.MAX_VALUE for size and free, and the callback still returns true.
                    stat.size = Math.addExact(quota.used, quota.available);
                }
                catch(BackgroundException | ArithmeticException e) {
                    log.warning(String.format("Ignore failure %s", e));
                    stat.size = Long.MAX_VALUE;
                    stat.free = Long.MAX_VALUE;
                }
                return true;
            }
        };
        // Uses the same mapper as the stat callback, so the id reported here for a path matches
        // the fileid set in its stat result.
        delegate.fileid = new KfsLibrary.kfsfileid_f() {
            @Override
            public int apply(final String path) {
                if(log.isLoggable(Level.FINEST)) {
                    log.finest(String.format("kfsfileid_f %s", path));
                }
                return fileid.getOrCreate(path);
            }
        };
        // Inverse lookup on the same mapper, from a number back to the path it was issued for.
        delegate.fileidreverse = new KfsLibrary.kfsfileidreverse_f() {
            @Override
            public String apply(int fileid) {
                if(log.isLoggable(Level.FINEST)) {
                    log.finest(String.format("kfsfileidreverse_f %d", fileid));
                }
                return KfsFilesystem.this.fileid.reverse(fileid);
            }
        };
        delegate.stat = new KfsLibrary.kfsstat_f() {
            // Converts milliseconds to whole seconds by integer division, e.g. 5500 ms becomes 5;
            // the value -1 marks an unknown date and is replaced by the class load time.
            private int toSeconds(Long timestamp) {
                if(-1 == timestamp) {
                    return (int) (STATIC_TIMESTAMP / 1000);
                }
                return (int) (timestamp / 1000);
            }

            @Override
            public boolean apply(final String path, final KfsLibrary.kfsstat stat, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsstat_f %s", path));
                }
                try {
                    final Path file = stat(volume, path);
                    if(log.isLoggable(Level.FINE)) {
                        log.fine(String.format("Return attributes %s for file %s", file.attributes(), file));
                    }
                    stat.fileid = KfsFilesystem.this.fileid.getOrCreate(path);
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(String.format("Set file id %d on attributes for file %s", stat.fileid, file));
                    }
                    // Directories take their modification time from the path cache's timestamp for
                    // the directory rather than from the directory's own attributes.
                    if(file.isDirectory()) {
                        stat.mtime.sec = toSeconds(cache.timestamp(file));
                        if(log.isLoggable(Level.FINE)) {
                            log.fine(String.format("Return modification timestamp %d for %s", stat.mtime.sec, file));
                        }
                    }
                    else {
                        stat.mtime.sec = toSeconds(file.attributes().getModificationDate());
                    }
                    // Timestamps are whole seconds, so each nanosecond field is zeroed.
                    stat.mtime.nsec = 0;
                    stat.ctime.sec = toSeconds(file.attributes().getCreationDate());
                    stat.ctime.nsec = 0;
                    stat.atime.sec = toSeconds(file.attributes().getAccessedDate());
                    stat.atime.nsec = 0;
                    // A size of -1 means unknown and is reported as 0; used space is set equal to
                    // the size.
                    if(-1 != file.attributes().getSize()) {
                        stat.size = file.attributes().getSize();
                        stat.used = file.attributes().getSize();
                    }
                    else {
                        stat.size = 0L;
                        stat.used = 0L;
                    }
                    // 1 for directory, 0 for file, 4 for symbolic link
                    stat.type = file.isDirectory() ? 1 : 0;
                    // Checked after the first assignment so that a symbolic link reports type 4
                    // even when it is also marked as a directory.
                    if(file.isSymbolicLink()) {
                        stat.type = 4;
                    }
                    else {
                        stat.type = file.isDirectory() ? 1 : 0;
                    }
                    // The mode bits are ORed into whatever value the struct already holds. With no
                    // known permission the result is 0x400|0x200|0x100|0x40|0x10|4|1, meaning full
                    // user access plus read and execute for group and other.
                    if(Permission.EMPTY.equals(file.attributes().getPermission())) {
                        // Default mode when no permissions are known
                        stat.mode |= 0x400;
                        stat.mode |= 0x200;
                        stat.mode |= 0x100;

                        stat.mode |= 0x40;
                        stat.mode |= 0x10;

                        stat.mode |= 4;
                        stat.mode |= 1;
                    }
                    else {
                        // Each of the nine user, group and other actions sets its own bit, e.g.
                        // user read and write with group read give 0x400|0x200|0x40 = 0x640; the
                        // chmod callback decodes the same bits back.
                        final Permission permission = file.attributes().getPermission();
                        if(permission.getUser().implies(Permission.Action.read)) {
                            stat.mode |= 0x400;
                        }
                        if(permission.getUser().implies(Permission.Action.write)) {
                            stat.mode |= 0x200;
                        }
                        if(permission.getUser().implies(Permission.Action.execute)) {
                            stat.mode |= 0x100;
                        }
                        if(permission.getGroup().implies(Permission.Action.read)) {
                            stat.mode |= 0x40;
                        }
                        if(permission.getGroup().implies(Permission.Action.write)) {
                            stat.mode |= 0x20;
                        }
                        if(permission.getGroup().implies(Permission.Action.execute)) {
                            stat.mode |= 0x10;
                        }
                        if(permission.getOther().implies(Permission.Action.read)) {
                            stat.mode |= 4;
                        }
                        if(permission.getOther().implies(Permission.Action.write)) {
                            stat.mode |= 2;
                        }
                        if(permission.getOther().implies(Permission.Action.execute)) {
                            stat.mode |= 1;
                        }
                        // Directories get the user execute bit even when the permission grants no
                        // user execute.
                        if(file.isDirectory()) {
                            stat.mode |= 0x100;
                        }
                    }
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(String.format("Return attributes %s for %s", stat, file));
                    }
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.readdir = new KfsLibrary.kfsreaddir_f() {
            @Override
            public boolean apply(final String folder, final int cookie, final int size, final Pointer contents, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsreaddir_f %s with index %d", folder, cookie));
                }
                try {
                    final Path file = find(volume, folder);
                    // The list worker runs through the threaded executor with this filesystem as
                    // argument and feeds the shared listener, which the loop below drains.
                    if(0 == cookie) {
                        // Initialize
                        final WorkerExecutor threaded = threaded();
                        threaded.run(new FilesystemListWorker(KfsFilesystem.this, cache, file, listener)
                                .withCache(preferences.getBoolean("readdir.cache.enable"))
                                .withCacheExpiry(preferences.getLong("readdir.cache.expiry.ms")), KfsFilesystem.this
                        );
                    }
                    Path next;
                    int index = 0;
                    // index counts appended entries; e.g. with size 2 and five entries available,
                    // the loop appends two names and stops, and the remaining three are left in
                    // the listener for later calls.
                    while(null != (next = listener.next())) {
                        if(log.isLoggable(Level.FINE)) {
                            log.fine(String.format("Add file %s", next));
                        }
                        index++;
                        // Copy listed paths
                        fs.kfscontents_append(contents, normalizer.normalize(next.getName()));
                        // Return size elements
                        if(index == size) {
                            break;
                        }
                        // Stops as soon as the listener reports nothing further, so a call can
                        // return fewer than size entries.
                        if(!listener.hasNext()) {
                            break;
                        }
                    }
                    if(log.isLoggable(Level.FINE)) {
                        log.fine(String.format("Return %d entries for directory %s", index, file));
                    }
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.read = new KfsLibrary.kfsread_f() {
            @Override
            public KfsLibrary.size_t apply(final String path, final Pointer buff,
                                           final KfsLibrary.size_t offset, final KfsLibrary.size_t size, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsread_f %s with length %d and offset %d", path, size.longValue(), offset.longValue()));
                }
                try {
                    final Path file = find(volume, path);
                    try {
                        // Any scheduled read flush for the file is purged and pending writes are
                        // flushed before the stream is obtained at the requested offset.
                        readflush.purge(file);
                        writeflush.flush(file);
                        final InputStream in = read(file, size.longValue(), offset.longValue());
                        final byte[] buffer = new byte[size.intValue()];
                        // IOUtils.read fills the buffer until it is full or the stream ends and
                        // returns the count, so only that many bytes are copied into the native
                        // buffer; e.g. offset 4096 and size 4096 with 1000 bytes left returns
                        // 1000.
                        final int read = IOUtils.read(in, buffer);
                        buff.write(0L, buffer, 0, read);
                        // The marker records the end offset reached, 5096 in the example above,
                        // and the read flush is rescheduled with the read timeout from
                        // preferences.
                        final Marker marker = new Marker(file, read + offset.longValue());
                        readflush.schedule(file, marker, preferences.getLong("stream.read.timeout.ms"));
                        return new KfsLibrary.size_t(read);
                    }
                    catch(IOException e) {
                        new KfsReturnCodeMapper(error).map(e);
                        return new KfsLibrary.size_t(-1L);
                    }
                }
                catch(BackgroundException e) {
                    new KfsReturnCodeMapper(error).map(e);
                    return new KfsLibrary.size_t(-1L);
                }
            }
        };
        delegate.write = new KfsLibrary.kfswrite_f() {
            @Override
            public KfsLibrary.size_t apply(final String path, final Pointer buff, final KfsLibrary.size_t offset,
                                           final KfsLibrary.size_t size, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfswrite_f %s with length %d and offset %d", path, size.longValue(), offset.longValue()));
                }
                try {
                    final Path file = find(volume, path);
                    try {
                        // Cancels any write flush already scheduled for the file before the stream
                        // is obtained for this write.
                        writeflush.purge(file);
                        final OutputStream out = write(file, size.longValue(), offset.longValue());
                        final byte[] buffer = new byte[size.intValue()];
                        buff.read(0L, buffer, 0, size.intValue());
                        IOUtils.write(buffer, out);
                        return new KfsLibrary.size_t(size.longValue());
                    }
                    catch(IOException e) {
                        new KfsReturnCodeMapper(error).map(e);
                        return new KfsLibrary.size_t(-1L);
                    }
                }
                catch(BackgroundException e) {
                    new KfsReturnCodeMapper(error).map(e);
                    return new KfsLibrary.size_t(-1L);
                }
            }
        };
        delegate.commit = new KfsLibrary.kfscommit_f() {
            @Override
            public boolean apply(final String path, KfsLibrary.size_t offset, KfsLibrary.size_t size,
                                 final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfscommit_f %s", path));
                }
                try {
                    final Path file = find(volume, path);
                    final Marker marker = new Marker(file, file.attributes().getSize());
                    writeflush.schedule(file, marker, preferences.getLong("stream.write.timeout.ms"));
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.symlink = new KfsLibrary.kfssymlink_f() {
            @Override
            public boolean apply(final String path, final String link, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfssymlink_f %s", path));
                }
                // The download filter decides whether the name may be created; a rejected name is
                // reported as not found.
                final Path file = new Path(normalize(volume, path), EnumSet.of(AbstractPath.Type.file, AbstractPath.Type.symboliclink));
                try {
                    try {
                        if(!filter.accept(file)) {
                            throw new NotfoundException(file.getName());
                        }
                        execute(new FilesystemSymlinkWorker(cache, file, link));
                        return true;
                    }
                    catch(UnsupportedException f) {
                        // When the backend does not support symbolic links, an empty file is
                        // created at the link path instead and the callback still reports success.
                        execute(new FilesystemTouchWorker(cache, file));
                        return true;
                    }
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.readlink = new KfsLibrary.kfsreadlink_f() {
            @Override
            public boolean apply(final String path, final PointerByReference link, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsreadlink_f %s", path));
                }
                try {
                    final Path file = find(volume, path);
                    if(!file.isSymbolicLink()) {
                        throw new NotfoundException(path);
                    }
                    if(null == file.getSymlinkTarget()) {
                        throw new NotfoundException(path);
                    }
                    // Absolute link target
                    final String target = String.format("%s%s", KfsFilesystem.this.volume.getAbsolute(), file.getSymlinkTarget().getAbsolute());
                    if(log.isLoggable(Level.FINE)) {
                        log.fine(String.format("Return target %s for symbolic link %s", target, file));
                    }
                    // The buffer is sized as the character count times the native wide character
                    // size and then written with setString.
                    final Pointer reference = new Memory(target.length() * Native.WCHAR_SIZE);
                    reference.setString(0L, target);
                    link.setValue(reference);
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.create = new KfsLibrary.kfscreate_f() {
            @Override
            public boolean apply(final String path, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfscreate_f %s", path));
                }
                final Path file = new Path(normalize(volume, path), EnumSet.of(AbstractPath.Type.file));
                try {
                    if(!filter.accept(file)) {
                        throw new NotfoundException(file.getName());
                    }
                    execute(new FilesystemTouchWorker(cache, file));
                    open(file, SessionFilesystem.Mode.write_truncate);
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.remove = new KfsLibrary.kfsremove_f() {
            @Override
            public boolean apply(final String path, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsremove_f %s", path));
                }
                try {
                    final Path file = find(volume, path);
                    writeflush.flush(file);
                    execute(new FilesystemDeleteWorker(KfsFilesystem.this, cache, file));
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.rename = new KfsLibrary.kfsrename_f() {
            @Override
            public boolean apply(final String from, final String to, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsrename_f %s to %s", from, to));
                }
                try {
                    // Source path found in cache
                    final Path file = find(volume, from);
                    // Flush any pending writes
                    writeflush.flush(file);
                    // The move worker receives the destination as the raw native path together
                    // with the volume.
                    execute(new FilesystemMoveWorker(KfsFilesystem.this, cache, file, volume, to));
                    // Reached only when the move succeeded, since a BackgroundException skips it;
                    // the mapper is given both names through swap.
                    fileid.swap(from, to);
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.truncate = new KfsLibrary.kfstruncate_f() {
            @Override
            public boolean apply(final String path, final long size, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfstruncate_f %s with size %d", path, size));
                }
                try {
                    final Path file = find(volume, path);
                    if(0L == size) {
                        open(file, SessionFilesystem.Mode.write_truncate);
                        write(file, size, 0L);
                        // Flush filehandle
                        final Marker marker = new Marker(file, size);
                        writeflush.schedule(file, marker, preferences.getLong("stream.write.timeout.ms"));
                    }
                    else {
                        open(file, SessionFilesystem.Mode.write_truncate, size);
                    }
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.utimes = new KfsLibrary.kfsutimes_f() {
            @Override
            public boolean apply(final String path, final KfsLibrary.kfstime atime, final KfsLibrary.kfstime mtime, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsutimes_f %s", path));
                }
                try {
                    final Path file = find(volume, path);
                    if(null != mtime) {
                        if(log.isLoggable(Level.FINE)) {
                            log.fine(String.format("Save mtime %d for file %s", mtime.sec, path));
                        }
                        // A positive modification time is sent to the server through the timestamp
                        // worker.
                        long m = mtime.sec * 1000L;
                        if(m > 0L) {
                            try {
                                execute(new FilesystemTimestampWorker(file, m));
                            }
                            catch(UnsupportedException e) {
                                log.warning(String.format("Ignore failure %s", e));
                                // When the backend cannot set timestamps, the time is kept only on
                                // the cached attributes of the path.
                                file.attributes().setModificationDate(m);
                            }
                        }
                    }
                    if(null != atime) {
                        if(log.isLoggable(Level.FINE)) {
                            log.fine(String.format("Save atime %d for file %s", atime.sec, path));
                        }
                        // The access time is only stored on the cached attributes and is not sent
                        // to the server.
                        long m = atime.sec * 1000L;
                        if(m > 0L) {
                            file.attributes().setAccessedDate(m);
                        }
                    }
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.chmod = new KfsLibrary.kfschmod_f() {
            @Override
            public boolean apply(final String path, final int mode, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfschmod_f %s", path));
                }
                try {
                    final Path file = find(volume, path);
                    Permission.Action user = Permission.Action.none;
                    // Each action is added with or, starting from none, so every set bit
                    // contributes and clear bits leave the class without that action.
                    if((mode & 0x400) == 0x400) {
                        user = user.or(Permission.Action.read);
                    }
                    if((mode & 0x200) == 0x200) {
                        user = user.or(Permission.Action.write);
                    }
                    if((mode & 0x100) == 0x100) {
                        user = user.or(Permission.Action.execute);
                    }
                    Permission.Action group = Permission.Action.none;
                    if((mode & 0x40) == 0x40) {
                        group = group.or(Permission.Action.read);
                    }
                    if((mode & 0x20) == 0x20) {
                        group = group.or(Permission.Action.write);
                    }
                    if((mode & 0x10) == 0x10) {
                        group = group.or(Permission.Action.execute);
                    }
                    Permission.Action other = Permission.Action.none;
                    if((mode & 4) == 4) {
                        other = other.or(Permission.Action.read);
                    }
                    if((mode & 2) == 2) {
                        other = other.or(Permission.Action.write);
                    }
                    if((mode & 1) == 1) {
                        other = other.or(Permission.Action.execute);
                    }
                    // The three decoded action sets form the permission that is applied to the
                    // file.
                    final Permission permission = new Permission(user, group, other);
                    try {
                        execute(new FilesystemPermissionWorker(file, permission));
                    }
                    catch(UnsupportedException e) {
                        log.warning(String.format("Ignore failure %s", e));
                        // When the backend does not support permissions, the new permission is
                        // kept only on the cached attributes and the callback reports success.
                        file.attributes().setPermission(permission);
                    }
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.mkdir = new KfsLibrary.kfsmkdir_f() {
            // Creates a directory through the create directory worker after the same filter check
            // used by create and symlink.
            @Override
            public boolean apply(final String path, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsmkdir_f %s", path));
                }
                // Built from the normalized path with the directory type, since the directory does
                // not exist yet for find to return.
                final Path directory = new Path(normalize(volume, path), EnumSet.of(AbstractPath.Type.directory));
                try {
                    if(!filter.accept(directory)) {
                        throw new NotfoundException(directory.getName());
                    }
                    execute(new FilesystemCreateDirectoryWorker(KfsFilesystem.this, cache, directory));
                    return true;
                }
                catch(BackgroundException e) {
                    return new KfsReturnCodeMapper(error).map(e);
                }
            }
        };
        delegate.rmdir = new KfsLibrary.kfsrmdir_f() {
            // Removes a directory by calling the remove callback installed on the delegate above,
            // with the same path, error reference and context.
            @Override
            public boolean apply(final String path, final IntByReference error, final Pointer context) {
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("kfsrmdir_f %s", path));
                }
                // Same handling as remove
                return delegate.remove.apply(path, error, context);
            }
        };
        // Mount and unmount both synchronize on the library object, so calls that hold the same
        // object cannot interleave their native mount and unmount.
        synchronized(fs) {
            // Initialize mount options
            delegate.options = new KfsLibrary.kfsoptions(
                    this.volume.getAbsolute(),
                    options == Filesystem.Options.readonly
            );
            try {
                if(log.isLoggable(Level.INFO)) {
                    log.info(String.format("Identifier %d from pool for filesystem %s", identifier, this));
                }
                // Hands the native side the identifier borrowed in the constructor, reading the
                // field at the time of the call.
                delegate.identifier = new KfsLibrary.kfsidentifier_f() {
                    @Override
                    public int apply() {
                        if(log.isLoggable(Level.FINE)) {
                            log.fine(String.format("kfsidentifier_f %d", identifier));
                        }
                        return identifier;
                    }
                };
                // Mount
                int mount = fs.kfs_mount(delegate, InetAddress.getLoopbackAddress().getHostAddress(), 3, nfs.register());
                if(mount != 0) {
                    final KfsAccessDeniedException failure = new KfsAccessDeniedException(mount);
                    log.severe(String.format("Mount failure %s for %s", failure, bookmark));
                    throw failure;
                }
                // Mounted to working directory
                this.workdir = volume;
            }
            catch(LastErrorException e) {
                // Native errors raised through JNA are converted into the session's
                // BackgroundException type.
                throw new LastErrorExceptionMappingService().map(e);
            }
        }
    }

    @Override
    public void unmount() throws BackgroundException {
        if(null == identifier) {
            throw new LocalAccessDeniedException();
        }
        if(log.isLoggable(Level.INFO)) {
            log.info(String.format("Unmount filesystem %s with identifier %s", fs, identifier));
        }
        try {
            synchronized(fs) {
                try {
                    int unmount = fs.kfs_unmount(delegate);
                    if(unmount != 0) {
                        final KfsAccessDeniedException failure = new KfsAccessDeniedException(unmount);
                        throw failure;
                    }
                }
                catch(LastErrorException e) {
                    throw new LastErrorExceptionMappingService().map(e);
                }
            }
        }
        finally {
            // After this release the field is null, which makes any later unmount fail at the
            // check above.
            identifiers.release(identifier);
            identifier = null;
            fileid.clear();
            super.unmount();
        }
    }

    /**
     * Returns the volume passed to a successful mount, or null before such a mount.
     */
    public Path getWorkdir() {
        return workdir;
    }
}
