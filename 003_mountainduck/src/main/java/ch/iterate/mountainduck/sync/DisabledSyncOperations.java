/*
 * Makes every abstract SyncOperations method throw UnsupportedException and inherits the interface
 * defaults. As a result, the batch read, write, rename and delete variants also throw, and
 * shutdown does nothing. Any call on it fails visibly instead of being silently ignored.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.local.Application;
import ch.iterate.mountainduck.fs.FileStatusService;

public class DisabledSyncOperations implements SyncOperations {

    /**
     * Declares the narrower UnsupportedException, so a caller holding this type directly can catch
     * just that; mkdir, timestamp, chmod, symlink, lock and unlock do the same.
     */
    @Override
    public void purge(final Local local, final Path file) throws UnsupportedException {
        throw new UnsupportedException();
    }

    /**
     * Throws before looking at any argument, so nothing is validated; null files, ids or statuses
     * produce the same exception.
     */
    @Override
    public void read(final Local local, final Path file) throws BackgroundException {
        throw new UnsupportedException();
    }

    @Override
    public void write(final Local local, final Path file, final Application application) throws BackgroundException {
        throw new UnsupportedException();
    }

    @Override
    public void rename(final Local local, final Local renamed, final Path file, final Path renamed1, final String id, final FileStatusService.Status status) throws BackgroundException {
        throw new UnsupportedException();
    }

    @Override
    public void delete(final Local local, final Path file, final String id, final FileStatusService.Status status) throws BackgroundException {
        throw new UnsupportedException();
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws UnsupportedException {
        throw new UnsupportedException();
    }

    @Override
    public void timestamp(final Local file, final Path local, final Long ctime, final Long mtime, final Long atime) throws UnsupportedException {
        throw new UnsupportedException();
    }

    @Override
    public void chmod(final Local file, final Path local, final Permission permission) throws UnsupportedException {
        throw new UnsupportedException();
    }

    @Override
    public void symlink(final Local file, final Local link, final Path local, final Path symbolic) throws UnsupportedException {
        throw new UnsupportedException();
    }

    @Override
    public void lock(final Local file, final Path remote) throws UnsupportedException {
        throw new UnsupportedException();
    }

    @Override
    public void unlock(final Local file, final Path remote, final String id) throws UnsupportedException {
        throw new UnsupportedException();
    }
}
