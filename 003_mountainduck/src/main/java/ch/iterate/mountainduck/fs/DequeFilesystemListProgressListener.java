/*
 * Buffers a directory listing so readers can take entries while it is still being produced. The
 * producer reports growing partial lists through chunk, which appends only entries not enqueued
 * before. It finishes with cleanup, which records any failure and appends a poison marker. Readers
 * take entries with next, wait for completion with await, or scan with search, which stops early
 * by relying on the listing's sort order. The marker stays in the queue, so every reader sees the
 * end and the stored failure; reset is needed before reuse.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ListCanceledException;
import ch.cyberduck.core.exception.NotfoundException;

import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Deque for list results with concurrent read and write access
 */
public class DequeFilesystemListProgressListener implements FilesystemListProgressListener {
    private static final Logger log = LogManager.getLogger(DequeFilesystemListProgressListener.class.getName());

    private final Host bookmark;
    private final ProgressListener progress;
    /**
     * Concurrent queue for listing children
     */
    private final BlockingDeque<Path> queue = new LinkedBlockingDeque<>();
    /**
     * Keep track of last position in previous list array
     */
    private final AtomicInteger index = new AtomicInteger(0);
    /**
     * Poison pill to mark the end of the queue
     */
    private static final Path POISON = new Path(UUID.randomUUID().toString(), EnumSet.noneOf(AbstractPath.Type.class)) {
        @Override
        public String toString() {
            return "EOF";
        }
    };

    private final ReentrantLock lock = new ReentrantLock();

    private final Condition done = lock.newCondition();

    private BackgroundException failure;

    public DequeFilesystemListProgressListener(final Host bookmark) {
        this(bookmark, new DisabledProgressListener());
    }

    public DequeFilesystemListProgressListener(final Host bookmark, final ProgressListener progress) {
        this.bookmark = bookmark;
        this.progress = progress;
    }

    @Override
    public void chunk(final Path folder, final AttributedList<Path> list) {
        // Expects each list to start with the entries of the previous one, since only positions
        // from index on are added.
        for(int i = index.get(); i < list.size(); i++) {
            queue.offerLast(list.get(i));
        }
        index.set(list.size());
    }

    @Override
    public FilesystemListProgressListener reset() {
        log.debug("Reset {}", this);
        this.index.set(0);
        // Clearing the queue also drops the poison marker, so await blocks again until the next
        // cleanup.
        this.queue.clear();
        this.failure = null;
        return this;
    }

    @Override
    public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        lock.lock();
        try {
            if(e.isPresent()) {
                this.failure = e.get();
                log.warn("Set failure {}", failure.toString());
            }
            else {
                this.failure = null;
            }
            // Compared by identity, so only the shared empty-list instance, not any empty list,
            // becomes a ListCanceledException. Readers receive that exception instead of an empty
            // result.
            if(AttributedList.<Path>emptyList() == list && null == failure) {
                // Special notification for empty list
                this.failure = new ListCanceledException(AttributedList.<Path>emptyList());
                log.warn("Set failure {}", failure.toString());
            }
            // Indicate completion
            log.debug("Queue poison for {}", this);
            // Appended under the lock after the failure is set, so a reader that reaches the
            // marker sees the matching failure.
            this.queue.offerLast(POISON);
            log.debug("Signal {}", this);
            this.done.signal();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasNext() {
        // Does not block. False means either the end or that no entry has arrived yet; only next
        // tells the two apart.
        final Path peek = queue.peekFirst();
        if(null == peek) {
            return false;
        }
        // Poison pill
        if(POISON == peek) {
            return false;
        }
        return true;
    }

    @Override
    public Path next() throws BackgroundException {
        // Blocks until an entry arrives and ignores interrupts.
        final Path next = Uninterruptibles.takeUninterruptibly(queue);
        log.debug("Return next {}", next);
        if(next == POISON) {
            // Put the poison pill back for other readers
            queue.offerLast(POISON);
            if(null != failure) {
                log.warn("Throw failure {}", failure.toString());
                throw failure;
            }
            return null;
        }
        return next;
    }

    @Override
    public void await() throws BackgroundException {
        lock.lock();
        try {
            // Re-checks after each signal or one-minute timeout until the marker is last in the
            // queue; any failure is thrown after the lock is released.
            while(queue.peekLast() != POISON) {
                log.warn("Await result for {}", this);
                Uninterruptibles.awaitUninterruptibly(done, Duration.ofMinutes(1L));
            }
        }
        finally {
            lock.unlock();
        }
        if(null != failure) {
            log.warn("Throw failure {}", failure.toString());
            throw failure;
        }
    }

    @Override
    public Path search(final Path directory, final String filename) throws BackgroundException {
        return search(directory, filename, bookmark.getProtocol().getListComparator());
    }

    @Override
    public Path search(final Path directory, final String filename, final Comparator<String> comparator) throws BackgroundException {
        log.debug("Search for {} in {}", filename, directory);
        // Consumes entries as it goes, so a later next continues after the last candidate checked.
        // With entries a, b and d and filename c, a and b do not match and d sorts after c, so
        // NotfoundException is thrown with d already consumed.
        for(Path candidate; (candidate = this.next()) != null; ) {
            if(new FilenameMatchPathPredicate(PathFilenameComposer.compose(directory, filename),
                    bookmark.getProtocol().getCaseSensitivity()).test(candidate)) {
                log.debug("Found {} in partial directory listing", candidate);
                return candidate;
            }
            else if(comparator.compare(candidate.getName(), filename) > 0) {
                // Candidate sorts after filename in the ordered listing. Assume not found.
                log.debug("{} is lexicographically greater. Assume not found for {}.", candidate.getName(), filename);
                throw new NotfoundException(filename);
            }
        }
        log.debug("File {} not found in directory {}", filename, directory);
        // Reached when next returns null at the end marker; if a failure was stored, next throws
        // it first.
        throw new NotfoundException(filename);
    }

    @Override
    public void message(final String status) {
        progress.message(status);
    }
}
