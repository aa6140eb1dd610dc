/*
 * Presents a remote path as a local file that needs nothing on disk. It claims to exist, reports
 * the root path as its location, and takes its kind from the remote path and its size from the
 * length given. Every read, write, copy, rename, listing, deletion, folder creation and date
 * change is refused with LocalAccessDeniedException wrapping UnsupportedOperationException.
 * Callers that only ask for existence, type or size work; any that touch content fail.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalAttributes;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.InputStream;
import java.io.OutputStream;

public class FilesystemMockLocal extends Local {

    private final FilesystemOperations<?> fs;
    private final Path remote;
    /**
     * Boxed, and getSize unboxes it, so a null length throws NullPointerException there.
     */
    private final Long length;

    public FilesystemMockLocal(final FilesystemOperations<?> fs, final Path remote, final Long length) throws LocalAccessDeniedException {
        // Every instance reports "/" as its location, whatever the remote path is.
        super("/");
        this.fs = fs;
        this.remote = remote;
        this.length = length;
    }

    @Override
    public boolean exists() {
        // Always true, so existence checks pass although nothing is on disk.
        return true;
    }

    public void mkdir() throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    public void delete() throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    @Override
    public AttributedList<Local> list() throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    @Override
    public void copy(final Local copy) throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    public void copy(final Local copy, final Local.CopyOptions options) throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    public void rename(final Local renamed) throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    public boolean isVolume() {
        // Type queries all defer to the remote path's type.
        return remote.isVolume();
    }

    public boolean isDirectory() {
        return remote.isDirectory();
    }

    public boolean isFile() {
        return remote.isFile();
    }

    public boolean isSymbolicLink() {
        return remote.isSymbolicLink();
    }

    public InputStream getInputStream() throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    @Override
    public OutputStream getOutputStream(final boolean append) throws AccessDeniedException {
        throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
    }

    @Override
    public LocalAttributes attributes() {
        // A new attributes object per call; creation and modification dates read as -1.
        return new LocalAttributes("/") {
            public long getCreationDate() {
                return -1L;
            }

            @Override
            public long getModificationDate() {
                return -1L;
            }

            @Override
            public void setModificationDate(final long timestamp) throws AccessDeniedException {
                throw new LocalAccessDeniedException("Mock", new UnsupportedOperationException());
            }

            public long getSize() {
                // The length passed to the constructor, not the remote path's recorded size.
                return FilesystemMockLocal.this.length;
            }
        };
    }
}
