/*
 * Wraps another FilesystemOperations and writes one info line to the "audit.fs" logger for each
 * call, then hands the same arguments to the wrapped instance through ProxyFilesystemOperations.
 * Return values and exceptions pass back untouched, so the only change in behaviour is the log
 * entry. Logging happens before delegation, so a call that then fails still leaves an entry.
 * Entries appear in the order the calls arrive.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    /**
     * Named logger rather than a class logger, so log configuration can route or silence audit
     * output by the name "audit.fs" without affecting other logging.
     */
    private static final Logger audit = LogManager.getLogger("audit.fs");

    public LoggingFilesystemOperations(final FilesystemOperations<Inode> proxy) {
        super(proxy);
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        // Log4j placeholders format lazily, so toString on file, flags and application runs only
        // when info is enabled for this logger.
        audit.info("open {}, flags={}, allocate={}, application={}", file, flags, allocate, application);
        super.open(file, flags, allocate, application);
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        audit.info("close {}, flags={}, application={}", file, flags, application);
        // Both close overloads use the same message format, so the entry does not show whether
        // releaseLock was set.
        return super.close(file, flags, application, releaseLock);
    }

    @Override
    public Inode touch(final Path path) throws BackgroundException {
        audit.info("touch {}", path);
        return super.touch(path);
    }

    @Override
    public void truncate(final Path path, final long offset) throws BackgroundException {
        // Only the path appears in the entry; the offset reaches the delegate but is not logged,
        // so truncations to different sizes log the same line.
        audit.info("truncate {}", path);
        super.truncate(path, offset);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        audit.info("mkdir {}", directory);
        return super.mkdir(directory);
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        audit.info("symlink {}, target={}", file, target);
        return super.symlink(file, target);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path renamed) throws BackgroundException {
        audit.info("rename {}, target={}", file, renamed);
        return super.rename(file, renamed);
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        // The recursive flag is not part of the entry, so a plain delete and a recursive delete of
        // the same path log identical lines.
        audit.info("delete {}", file);
        return super.delete(file, recursive);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        audit.info("list {}", directory);
        return super.list(directory, listener, filter);
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        audit.info("setattr {}, ctime={}, mtime={}, atime={}", file, ctime, mtime, atime);
        return super.setattr(file, ctime, mtime, atime);
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        audit.info("setattr {}, permission={}", file, permission);
        return super.setattr(file, permission);
    }

    @Override
    public int read(final Path file, final byte[] buffer, final long offset, final int length) throws BackgroundException {
        // The logged count is the requested length, not the number of bytes the delegate returns.
        audit.info("read {}, offset={}, count={}", file, offset, length);
        return super.read(file, buffer, offset, length);
    }

    @Override
    public void read(final Path file, final Local target, final Application application, final StreamProgress progress, final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        audit.info("read {}, application={}", file, application);
        super.read(file, target, application, progress, cancelation, listener);
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int length, final long offset) throws BackgroundException {
        // Takes length before offset, the reverse of the buffered read. The placeholders name each
        // value, so the log reads the same either way, while the arguments still go through in
        // write's own order.
        audit.info("write {}, offset={},count={}", file, offset, length);
        return super.write(file, buffer, length, offset);
    }

    @Override
    public void write(final Path file, final Local source, final Application application, final StreamProgress progress, final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        // Unlike the streaming read above, this entry does not include the application.
        audit.info("write {}", file);
        super.write(file, source, application, progress, cancelation, listener);
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        audit.info("lock {}", file);
        return super.lock(file);
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        audit.info("unlock {}", file);
        super.unlock(file);
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application) throws
            BackgroundException {
        audit.info("close {}, flags={}, application={}", file, flags, application);
        // Delegated as its own call rather than routed through the four-argument close above, so
        // one call produces exactly one entry.
        return super.close(file, flags, application);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws
            BackgroundException {
        audit.info("list {}", directory);
        // Delegates straight to the two-argument list instead of the filtered overload, so one
        // call still yields one entry.
        return super.list(directory, listener);
    }

    @Override
    public boolean setattr(final Path path, final long newTime) throws
            BackgroundException {
        // The single timestamp is logged as the raw long value, without date formatting.
        audit.info("setattr {}, timetamp={}", path, newTime);
        return super.setattr(path, newTime);
    }
}
