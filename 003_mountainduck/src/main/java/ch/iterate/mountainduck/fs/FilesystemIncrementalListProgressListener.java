/*
 * Turns a directory listing delivered in growing chunks into a blocking iterator. chunk appends
 * only entries beyond the last seen size to a deque, and finish or error appends a sentinel path.
 * next takes entries in arrival order and puts the sentinel back, so each later call also reports
 * the end. await blocks until the sentinel is the last element, and both await and next at the end
 * rethrow the first recorded failure. search walks next until a name matches or the sorted listing
 * passes the wanted name; reset clears the deque, the index and the failure for reuse.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;

import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemIncrementalListProgressListener implements FilesystemListProgressListener {
    private static final Logger log = LogManager.getLogger(FilesystemIncrementalListProgressListener.class.getName());

    private final Host bookmark;
    private final Comparator<String> comparator;

    private final ProgressListener progress;

    /**
     * Filled by the listing side in chunk and finish, drained by next and search.
     */
    private final BlockingDeque<Path> queue = new LinkedBlockingDeque<>();
    /**
     * Number of entries already queued from earlier chunks.
     */
    private final AtomicInteger index = new AtomicInteger(0);
    /**
     * Compared by reference in hasNext, next and await; toString only affects log output.
     */
    private static final Path POISON = new Path(UUID.randomUUID().toString(), EnumSet.noneOf(AbstractPath.Type.class)) {
        @Override
        public String toString() {
            return "EOF";
        }
    };

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition done = lock.newCondition();

    /**
     * First failure only; kept across next and await calls until reset.
     */
    private BackgroundException failure;

    public FilesystemIncrementalListProgressListener(final Host bookmark) {
        this(bookmark, new DisabledProgressListener());
    }

    public FilesystemIncrementalListProgressListener(final Host bookmark, final ProgressListener progress) {
        // The default comparator comes from the bookmark's protocol.
        this(bookmark, progress, bookmark.getProtocol().getListComparator());
    }

    public FilesystemIncrementalListProgressListener(final Host bookmark, final ProgressListener progress, final Comparator<String> comparator) {
        this.bookmark = bookmark;
        this.progress = progress;
        this.comparator = comparator;
    }

    @Override
    public void chunk(final Path folder, final AttributedList<Path> list) {
        // Each chunk is treated as the whole list so far: a first chunk of 3 queues entries 0 to
        // 2, and a second of 5 queues only entries 3 and 4.
        for(int i = index.get(); i < list.size(); i++) {
            queue.offerLast(list.get(i));
        }
        index.set(list.size());
    }

    @Override
    public FilesystemListProgressListener reset() {
        index.set(0);
        queue.clear();
        failure = null;
        return this;
    }

    @Override
    public void error(final BackgroundException failure) {
        if(log.isWarnEnabled()) {
            log.warn(String.format("Set failure %s", failure));
        }
        // Only set first failure
        if(null == this.failure) {
            // Later failures are logged but dropped.
            this.failure = failure;
        }
        // An error also ends the listing, so blocked consumers wake and see the failure.
        this.finish();
    }

    @Override
    public void finish() {
        // Signal end of list
        queue.offerLast(POISON);
        // The sentinel is queued before the lock is taken, while await checks for it holding the
        // lock, so this signal cannot fall between that check and the wait.
        lock.lock();
        try {
            done.signal();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasNext() {
        // Does not block: returns false both when nothing has arrived yet and at the end of the
        // listing.
        final Path peek = queue.peekFirst();
        if(null == peek) {
            return false;
        }
        return POISON != peek;
    }

    @Override
    public Path next() throws BackgroundException {
        // Blocks until an entry or the sentinel arrives; an interrupt does not end the wait.
        final Path next = Uninterruptibles.takeUninterruptibly(queue);
        if(log.isDebugEnabled()) {
            log.debug(String.format("Return next %s", next));
        }
        if(next == POISON) {
            // Keep end of list marker in queue for subsequent calls
            queue.offerLast(POISON);
            // Raise any failure
            if(null != failure) {
                // Do not reset failure
                throw failure;
            }
            // Null marks the end of a listing that finished without failure.
            return null;
        }
        return next;
    }

    @Override
    public void await() throws BackgroundException {
        lock.lock();
        try {
            // Re-checks after every wakeup, and each wait lasts at most one minute before checking
            // and logging again.
            while(queue.peekLast() != POISON) {
                log.warn(String.format("Await result for %s", this));
                Uninterruptibles.awaitUninterruptibly(done, Duration.ofMinutes(1));
            }
        }
        finally {
            lock.unlock();
        }
        if(null != failure) {
            // Do not reset failure
            throw failure;
        }
    }

    @Override
    public Path search(final Path directory, final String filename, final Comparator<String> comparator) throws BackgroundException {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Search for %s in %s", filename, directory));
        }
        Path next;
        // At the end next returns null or throws, so a failed listing raises its own failure here
        // instead of NotfoundException.
        while((next = this.next()) != null) {
            // The match tests the full composed path with the protocol's case sensitivity, while
            // the early stop below compares bare names with the comparator passed in, not the
            // field.
            if(new FilenameMatchPathPredicate(PathFilenameComposer.compose(directory, filename),
                bookmark.getProtocol().getCaseSensitivity()).test(next)) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Found %s in partial directory listing", next));
                }
                return next;
            }
            // Stops early once the listing passes the name in the order of the comparator, assuming
            // entries arrive sorted by it.
            if(comparator.compare(next.getName(), filename) > 0) {
                log.debug(String.format("%s is lexicographically greater. Assume not found for %s.", next.getName(), filename));
                throw new NotfoundException(filename);
            }
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("File %s not found in directory %s", filename, directory));
        }
        // The listing ended without a match or an early stop.
        throw new NotfoundException(filename);
    }

    @Override
    public void message(final String segment) {
        // Forwards progress text to the wrapped listener, which by default is a
        // DisabledProgressListener.
        progress.message(segment);
    }
}
