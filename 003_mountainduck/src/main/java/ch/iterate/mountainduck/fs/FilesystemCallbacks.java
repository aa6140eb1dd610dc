package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * File system operations a mount layer calls into, parameterised by the inode type returned on
 * create operations.
 */
public interface FilesystemCallbacks<Inode> {

    enum Mode {
        read,
        write,
        /**
         * Write that also truncates the existing content.
         */
        write_truncate,
        delete
    }

    enum Flags {
        online,
        offline
    }

    void invalidate(Path file);

    /**
     * Prepare for use
     *
     * @param file   File of operation
     * @param buffer Buffering
     * @return Callbacks ready for use
     * @throws BackgroundException Operation failure
     */
    FilesystemCallbacks<Inode> open(Path file, Local buffer) throws BackgroundException;

    /**
     * Clear caches
     */
    void close() throws BackgroundException;

    /**
     * Defaults to online lookup, allowing a server request on a cache miss.
     */
    default Path find(Path exists, String name) throws BackgroundException {
        return find(exists, name, Flags.online);
    }

    /**
     * @param exists Parent directory
     * @param name   File name
     * @param flags  Flags for optimizations
     * @return File from cache or from server if not cached
     * @throws BackgroundException Connection failure
     */
    Path find(Path exists, String name, Flags flags) throws BackgroundException;

    /**
     * @param file File buffer to assign to
     * @return Local buffer reference
     * @throws BackgroundException Operation failure
     */
    MarkerBuffer buffer(Path file) throws BackgroundException;

    void open(Path file, EnumSet<Mode> flags, Long handle, Application application) throws BackgroundException;

    boolean contains(Path handle, Mode flags) throws BackgroundException;

    default TransferStatus close(Path file, Mode flags, Application application) throws BackgroundException {
        return this.close(file, flags, application, true);
    }

    /**
     * Flush caches and release handle
     *
     * @param file      File of operation
     * @param flags     Access mode
     * @param wait      Wait for transfer queue to finish
     * @param operation Operation executed
     * @throws BackgroundException Operation failure
     */
    TransferStatus close(Path file, Mode flags, Application operation, boolean wait) throws BackgroundException;

    /**
     * Create file
     *
     * @param file New file
     * @return Inode
     * @throws BackgroundException Operation failure
     */
    Inode touch(Path file) throws BackgroundException;

    /**
     * Set new size
     *
     * @param file     Existing regular file
     * @param newsize  New file size in bytes
     * @throws BackgroundException Operation failure
     */
    void truncate(Path file, long newsize) throws BackgroundException;

    /**
     * @param file Bucket or directory
     * @return Inode
     * @throws BackgroundException Operation failure
     */
    Inode mkdir(Path file) throws BackgroundException;

    /**
     * Create link
     *
     * @param file   Link
     * @param target Destination
     * @return Inode
     * @throws BackgroundException Operation failure
     */
    Inode symlink(Path file, Path target) throws BackgroundException;

    /**
     * Move or rename files/folders.
     *
     * @param previous File to rename
     * @param renamed  New name
     * @return Previous-New pairs of files
     * @throws BackgroundException Operation failure
     */
    Map<Path, Path> rename(Path previous, Path renamed) throws BackgroundException;

    /**
     * Remove file or bucket
     *
     * @param file      Path to delete
     * @param recursive Delete child files recursively
     * @throws BackgroundException Operation failure
     * @return Deleted files
     */
    Set<Path> delete(Path file, boolean recursive) throws BackgroundException;

    default FilesystemListProgressListener list(Path directory, FilesystemListProgressListener listener) throws BackgroundException {
        return list(directory, listener, new FilesystemListFilter());
    }

    /**
     * Read children of file
     *
     * @param directory File to read children from
     * @param listener  Report list progress
     * @param filter    Hidden files filter
     * @return List of files
     * @throws BackgroundException Operation failure
     */
    FilesystemListProgressListener list(Path directory, FilesystemListProgressListener listener, Filter<Path> filter) throws BackgroundException;

    /**
     * @param file File to evaluate
     * @return File type
     */
    EnumSet<AbstractPath.Type> type(Path file);

    /**
     * Defaults to offline, so attributes come from cached data where possible.
     */
    default PathAttributes getattr(Path file) throws BackgroundException {
        return getattr(file, Flags.offline);
    }

    /**
     * @param file  File
     * @param flags Flags for optimizations
     * @return Attributes
     * @throws BackgroundException Operation failure
     */
    PathAttributes getattr(Path file, Flags flags) throws BackgroundException;

    /**
     * @param file      File
     * @param timestamp Modified date and time
     * @return <code>true</code> if updated
     * @throws BackgroundException Operation failure
     */
    default boolean setattr(Path file, long timestamp) throws BackgroundException {
        // Only the modification time is set; null leaves access and creation time unchanged.
        return this.setattr(file, null, timestamp, null);
    }

    /**
     * @param file         File
     * @param lastaccess   Last access date and time
     * @param lastmodified Modified date and time
     * @param creationtime Creation date and time
     * @return <code>true</code> if updated
     * @throws BackgroundException Operation failure
     */
    boolean setattr(Path file, Long lastaccess, Long lastmodified, Long creationtime) throws BackgroundException;

    /**
     * @param file       File
     * @param permission Updated attributes
     * @return <code>true</code> if updated
     * @throws BackgroundException Operation failure
     */
    boolean setattr(Path file, Permission permission) throws BackgroundException;

    /**
     * @param file   File
     * @param buffer Read buffer
     * @param offset Read offset
     * @param len    Bytes to read
     * @return Number of bytes read
     * @throws BackgroundException Operation failure
     */
    int read(Path file, byte[] buffer, long offset, int len) throws BackgroundException;

    /**
     * @param file     File
     * @param buffer   Buffer
     * @param flags    Application
     * @param progress Progress listener
     * @throws BackgroundException Operation failure
     */
    default void read(Path file, Local buffer, Application flags, StreamProgress progress,
                      StreamCancelation cancel, StreamListener listener) throws BackgroundException {
        // Streamed read to a local buffer is optional; implementations without it throw.
        throw new UnsupportedException();
    }

    /**
     * @param in     Input stream
     * @param buffer Buffer
     * @return Number of bytes read
     * @throws IOException Copy error
     */
    static int read(final InputStream in, final byte[] buffer) throws IOException {
        return read(in, buffer, 0, buffer.length);
    }

    /**
     * Reads until length bytes are filled or the stream ends. Returns -1 only when the stream ends
     * before any byte is read, otherwise the count read, which may be less than length. For
     * example, length 10 with 6 bytes left returns 6. A length of 0 returns 0 without reading.
     */
    static int read(final InputStream in, final byte[] buffer, final int offset, final int length) throws IOException {
        if(length < 0) {
            throw new IllegalArgumentException("Length must not be negative: " + length);
        }
        int remaining = length;
        while(remaining > 0) {
            final int location = length - remaining;
            // A single read may return fewer bytes than requested, so the loop keeps filling at
            // the advancing position.
            final int count = in.read(buffer, offset + location, remaining);
            if(-1 != count) {
                remaining -= count;
            }
            else {
                if(remaining == length) {
                    return -1;
                }
                break;
            }
        }
        return length - remaining;
    }

    /**
     * @param file   File
     * @param buffer Buffer
     * @param offset Write offset
     * @param len    Bytes to write
     * @return Bytes written
     * @throws BackgroundException Operation failure
     */
    int write(Path file, byte[] buffer, int offset, long len) throws BackgroundException;

    /**
     * @param file   File
     * @param buffer Buffer
     * @param flags  Application
     * @throws BackgroundException Operation failure
     */
    default void write(Path file, Local buffer, Application flags, StreamProgress progress, StreamCancelation cancel, StreamListener listener) throws BackgroundException {
        // Streamed write from a local buffer is optional; implementations without it throw.
        throw new UnsupportedException();
    }

    /**
     * @param file target path
     * @return Available space in bytes
     * @throws BackgroundException Operation failure
     */
    Quota.Space quota(Path file, Flags flags) throws BackgroundException;

    /**
     * Acquire lock for path
     *
     * @param file Path
     * @return Lock id
     * @throws BackgroundException Failure
     */
    Object lock(Path file) throws BackgroundException;

    /**
     * Release lock for path
     *
     * @param file Path
     * @throws BackgroundException Failure
     */
    void unlock(Path file) throws BackgroundException;

    /**
     * @param file Locked file
     * @return Token for lock
     */
    String getLock(Path file);

}
