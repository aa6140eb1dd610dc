/*
 * Sits between a filesystem listing and a downstream listener. Each new entry is dropped if the
 * duplicate filter rejects it, or replaced by the file held in the filesystem's writers map under
 * an equal cache reference, so files being written locally carry their local attributes. Chunks
 * reach the downstream listener only once the listing holds at least retain entries; finish,
 * message and reset are always forwarded.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.Objects;

import org.apache.log4j.Logger;

final class InternalFilesystemListProgressListener extends IndexedFilesystemListProgressListener {
    private static final Logger log = Logger.getLogger(InternalFilesystemListProgressListener.class.getName());

    private final SessionFilesystem<?> fs;

    private final FilesystemListProgressListener listener;

    /**
     * The minimum listing size before chunks are forwarded. The shorter constructor uses 5, so a
     * 4-entry listing sends no chunk, and its entries reach the downstream listener only through
     * finish.
     */
    private final Integer retain;

    private final FilesystemListWorker.DuplicateFilter filter;

    public InternalFilesystemListProgressListener(final SessionFilesystem fs, final FilesystemListProgressListener listener, final FilesystemListWorker.DuplicateFilter filter) {
        this(fs, listener, 5, filter);
    }

    public InternalFilesystemListProgressListener(final SessionFilesystem fs, final FilesystemListProgressListener listener, final Integer retain, final FilesystemListWorker.DuplicateFilter filter) {
        this.listener = listener;
        this.fs = fs;
        this.retain = retain;
        this.filter = filter;
    }

    @Override
    public void chunk(final Path folder, final AttributedList<Path> list) throws ConnectionCanceledException {
        // The base class visits the new entries first, so the list that is checked and forwarded
        // below has already been filtered and substituted.
        super.chunk(folder, list);
        // Hold back notification until the listing has at least retain entries
        if(list.size() < retain) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Delay chunk notification for file listing of folder %s", folder));
            }
        }
        else {
            listener.chunk(folder, list);
        }
    }

    @Override
    public void visit(AttributedList<Path> list, int index, Path file) {
        // Rejected entries are removed from the shared list itself, so neither chunk nor finish
        // passes them downstream.
        if(!filter.accept(file)) {
            list.remove(index);
            return;
        }
        // Replace server entries with files currently being written locally
        for(FilesystemCacheReference internal : fs.writers().keySet()) {
            // Matching goes through FilesystemCacheReference equality, so the comparison uses
            // whatever that reference's equals checks rather than raw Path identity.
            if(Objects.equals(new FilesystemCacheReference(file), internal)) {
                log.debug(String.format("Remove entry %s with attributes %s from server directory listing and replace with %s and attributes %s",
                        file, file.attributes(), internal, internal.getFile().attributes())
                );
                // Only reached for entries kept above, so this replaces the entry at index.
                list.set(index, internal.getFile());
            }
        }
    }

    @Override
    public FilesystemListProgressListener reset() {
        // The downstream listener is reset together with this one, so both start the next listing
        // from a clean state.
        this.listener.reset();
        return super.reset();
    }

    @Override
    public void finish(final AttributedList<Path> list) {
        listener.finish(list);
    }

    @Override
    public void message(final String message) {
        listener.message(message);
    }
}
