/*
 * Wraps another LocalCache so that calls which change or move data leave a line on the audit.cache
 * logger before going to the delegate unchanged. Lookups and translations, such as getattr, find,
 * toLocal, contains, quota and getState, pass through without logging. The audit trail therefore
 * holds mutations, opens, closes, reads, writes, locks and listings. Each log call comes before
 * delegation, so a call that then throws is still recorded. Every result and exception comes
 * straight from the delegate, and the wrapper keeps no state besides the delegate reference.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingLocalCache<Inode> implements LocalCache<Inode> {
    private static final Logger audit = LogManager.getLogger("audit.cache");

    /**
     * Every method ends in exactly one call on this delegate and never calls another method of the
     * wrapper, so one incoming call writes at most one audit line.
     */
    private final LocalCache<Inode> delegate;

    public LoggingLocalCache(final LocalCache<Inode> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Local getDirectory() {
        return delegate.getDirectory();
    }

    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local directory) throws BackgroundException {
        // Returns whatever the delegate's open yields, not this wrapper, so operations made
        // through the returned callbacks do not pass through this logging.
        return delegate.open(workdir, directory);
    }

    @Override
    public void close() throws BackgroundException {
        delegate.close();
    }

    @Override
    public Path toRemote(final Path file) throws NotfoundException {
        return delegate.toRemote(file);
    }

    @Override
    public Local toLocal(final Path workdir) {
        return delegate.toLocal(workdir);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path workdir) {
        return delegate.type(workdir);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Local target) {
        return delegate.type(target);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        // Forwards to the delegate's two-argument list, whose own default supplies NullFilter.
        // That default runs on the delegate rather than on this wrapper, so the three-argument
        // override below is not reached and a plain listing logs once, with no filter shown.
        audit.info("list {}", directory);
        return delegate.list(directory, listener);
    }

    @Override
    public PathAttributes getattr(final Local file) {
        return delegate.getattr(file);
    }

    @Override
    public Path search(final Path file, final String filename) throws BackgroundException {
        return delegate.search(file, filename);
    }

    @Override
    public void invalidate(final Path workdir) {
        // Invalidation is forwarded without an audit line.
        delegate.invalidate(workdir);
    }

    @Override
    public void setattr(final Path file, final PathAttributes attributes) {
        // All three setattr overloads use the same message. The default chain that resolves
        // toLocal runs inside the delegate, so this path logs only this one line.
        audit.info("setattr {}, attributes={}", file, attributes);
        delegate.setattr(file, attributes);
    }

    @Override
    public void setattr(final Path file, final PathAttributes attributes, final boolean deletelocalonly) {
        // deletelocalonly is left out of the message, so the audit line cannot tell a local-only
        // update from a normal one.
        audit.info("setattr {}, attributes={}", file, attributes);
        delegate.setattr(file, attributes, deletelocalonly);
    }

    @Override
    public void setattr(final Path file, final Local target, final PathAttributes attributes, final boolean deletelocalonly) {
        audit.info("setattr {}, attributes={}", file, attributes);
        // Neither target nor deletelocalonly is logged; the shorter overloads go straight to the
        // delegate and never reach this one.
        delegate.setattr(file, target, attributes, deletelocalonly);
    }

    @Override
    public void settype(final Path file, final Local target) {
        audit.info("settype {}", file);
        delegate.settype(file, target);
    }

    @Override
    public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        audit.info("placeholder {}, attributes={}", file, attributes);
        delegate.placeholder(file, attributes);
    }

    @Override
    public Set<Path> trash(final Path workdir) throws BackgroundException {
        audit.info("trash {}", workdir);
        return delegate.trash(workdir);
    }

    @Override
    public Version version() {
        return delegate.version();
    }

    @Override
    public State getState() {
        return delegate.getState();
    }

    @Override
    public Path find(final Path file, final String filename) throws BackgroundException {
        return delegate.find(file, filename);
    }

    @Override
    public Path find(final Path file, final String filename, final Flags flags) throws BackgroundException {
        return delegate.find(file, filename, flags);
    }

    @Override
    public MarkerBuffer buffer(final Path file) throws BackgroundException {
        return delegate.buffer(file);
    }

    @Override
    public void open(final Path file, final EnumSet<Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        // allocate is a boxed Long and may be null, in which case the message prints null.
        audit.info("open {}, flags={}, allocate={}, application={}", file, flags, allocate, application);
        delegate.open(file, flags, allocate, application);
    }

    @Override
    public boolean contains(final Path file, final Mode flags) throws BackgroundException {
        return delegate.contains(file, flags);
    }

    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application) throws BackgroundException {
        audit.info("close {}, flags={}, application={}", file, flags, application);
        // Goes to the delegate's three-argument close, not to the four-argument override below, so
        // only this message is logged and no releaseLock value appears.
        return delegate.close(file, flags, application);
    }

    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        // Logs releaseLock so that closes which keep the lock can be told apart from those that
        // release it.
        audit.info("close {}, flags={}, application={}, releaseLock={}", file, flags, application, releaseLock);
        return delegate.close(file, flags, application, releaseLock);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        audit.info("touch {}", file);
        // The inode comes back from the delegate unchanged; touch, mkdir and symlink log only the
        // paths involved.
        return delegate.touch(file);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        audit.info("truncate {}, size={}", file, size);
        delegate.truncate(file, size);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        audit.info("mkdir {}", directory);
        return delegate.mkdir(directory);
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        audit.info("symlink {}, target={}", file, target);
        return delegate.symlink(file, target);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        audit.info("rename {}, target={}", file, target);
        // Returns the delegate's map of paths affected by the rename without logging its contents.
        return delegate.rename(file, target);
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        audit.info("delete {}, recursive={}", file, recursive);
        // Logs only the top path and the recursive flag; the set of deleted paths is returned
        // without being logged.
        return delegate.delete(file, recursive);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        // The filter is printed through its toString.
        audit.info("list {}, filter={}", directory, filter);
        return delegate.list(directory, listener, filter);
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return delegate.getattr(file);
    }

    @Override
    public PathAttributes getattr(final Path file, final Flags flags) throws BackgroundException {
        return delegate.getattr(file, flags);
    }

    @Override
    public boolean setattr(final Path file, final long timestamp) throws BackgroundException {
        audit.info("setattr {}, timestamp={}", file, timestamp);
        // The single timestamp form logs the raw long; the next overload logs each of ctime, mtime
        // and atime, any of which may be null.
        return delegate.setattr(file, timestamp);
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        audit.info("setattr {}, ctime={},mtime={},atime={}", file, ctime, mtime, atime);
        return delegate.setattr(file, ctime, mtime, atime);
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        audit.info("setattr {}, permission={}", file, permission);
        return delegate.setattr(file, permission);
    }

    @Override
    public int read(final Path file, final byte[] buffer, final long offset, final int length) throws BackgroundException {
        // Only offset and length are logged, never buffer contents, and the number of bytes
        // actually read is returned unlogged.
        audit.info("read {}, offset={},count={}", file, offset, length);
        return delegate.read(file, buffer, offset, length);
    }

    @Override
    public void read(final Path file, final Local target, final Application application, final StreamProgress status, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        // cancel is left out of the message; the other arguments are printed through their
        // toString.
        audit.info("read {}, target={}, application={}, status={}, listener={}", file, target, application, status, listener);
        delegate.read(file, target, application, status, cancel, listener);
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int size, final long offset) throws BackgroundException {
        // The signature takes size before offset, but the message prints offset first and labels
        // size as count; the delegate receives them in the signature's order.
        audit.info("write {}, offset={},count={}", file, offset, size);
        return delegate.write(file, buffer, size, offset);
    }

    @Override
    public void write(final Path file, final Local source, final Application application, final StreamProgress status, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        audit.info("write {}, source={}, application={}, status={}, listener={}", file, source, application, status, listener);
        delegate.write(file, source, application, status, cancel, listener);
    }

    @Override
    public Quota.Space quota(final Path workdir, final Flags flags) throws BackgroundException {
        // Quota queries are forwarded without an audit line.
        return delegate.quota(workdir, flags);
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        audit.info("lock {}", file);
        // Returns the delegate's lock object; getLock below is forwarded without logging.
        return delegate.lock(file);
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        audit.info("unlock {}", file);
        delegate.unlock(file);
    }

    @Override
    public String getLock(final Path file) {
        return delegate.getLock(file);
    }

    @Override
    public Path getWorkdir() {
        return delegate.getWorkdir();
    }
}
