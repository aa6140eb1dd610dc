/*
 * Deletes one file or directory through the core delete worker, with three additions. Paths marked
 * temporary were never created on the server, so run just removes the mark and returns the path.
 * For non-recursive deletes, compile refuses a directory whose cached listing still holds a
 * visible child. cleanup removes each deleted path from the metadata cache before the superclass
 * cleanup runs.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ListCanceledException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.DeleteWorker;
import ch.iterate.mountainduck.exception.DirectoryNotEmptyException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FilesystemDeleteWorker extends DeleteWorker {

    private final FilesystemOperations<?> fs;
    private final FilesystemCache cache;
    private final Path file;
    private final TemporaryFileMarker marker;
    private final boolean recursive;

    public FilesystemDeleteWorker(final Controller controller,
                                  final FilesystemOperations<?> fs,
                                  final FilesystemCache cache, final Path file, boolean recursive, boolean trash,
                                  final TemporaryFileMarker marker) {
        // Always works on the single given file, with a NullFilter and the trash flag passed
        // through; the login callback comes from the controller.
        super(LoginCallbackFactory.get(controller), Collections.singletonList(file), controller, new NullFilter(), trash);
        this.fs = fs;
        this.cache = cache;
        this.file = file;
        this.marker = marker;
        this.recursive = recursive;
    }

    @Override
    protected Map<Path, TransferStatus> compile(final Delete delete, final ListService list, final ListProgressListener listener, final Path p) throws BackgroundException {
        final Map<Path, TransferStatus> files = super.compile(delete, list, listener, p);
        // Only cached listings are inspected, so an uncached directory is not checked here and the
        // delete proceeds.
        if(!recursive) {
            try {
                for(Path f : files.keySet()) {
                    // A directory is checked only when the compiled root p is not a symbolic link.
                    if(f.isDirectory() && !p.isSymbolicLink() && cache.isCached(f)) {
                        final AttributedList<Path> chunk = cache.get(f);
                        if(!chunk.filter(new FilesystemListFilter()).isEmpty()) {
                            // Directory listing contains at least one visible child
                            throw new ListCanceledException(chunk);
                        }
                    }
                }
            }
            catch(ListCanceledException e) {
                // ListCanceledException only carries the listing out of the loop; here it becomes
                // DirectoryNotEmptyException for the root path.
                throw new DirectoryNotEmptyException(p.getAbsolute(), e);
            }
        }
        return files;
    }

    protected String getLockId(final Path f) {
        // Returns null when the filesystem has no Lock feature; otherwise returns whatever
        // fs.getLock gives for the path.
        if(null == fs.getFeature(Lock.class)) {
            return null;
        }
        return fs.getLock(f);
    }

    @Override
    public void cleanup(final List<Path> deleted) {
        for(Path f : deleted) {
            cache.delete(f);
        }
        super.cleanup(deleted);
    }

    @Override
    public List<Path> run(final Session<?> session) throws BackgroundException {
        if(marker.contains(file)) {
            // File only marked as temporary and never created on server
            return Collections.singletonList(marker.remove(file));
        }
        super.run(session);
        // The result is the requested file alone, whatever the superclass run did.
        return Collections.singletonList(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemDeleteWorker{");
        sb.append("fs=").append(fs);
        sb.append(", file=").append(file);
        sb.append('}');
        return sb.toString();
    }
}
