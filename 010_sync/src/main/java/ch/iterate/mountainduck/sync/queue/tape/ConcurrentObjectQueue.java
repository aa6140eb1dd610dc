/*
 * Wraps a tape2 file-backed ObjectQueue together with an in-memory copy so that reads never touch
 * the disk. The constructor copies the file's elements into memory and drops the ones that fail to
 * read. Every change goes to both queues under one fair lock, and peek, size and asList read from
 * memory only. add, remove and close wake the notifier, so a thread blocked in poll looks at the
 * queue again.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.queue.LockingQueueNotifier;
import ch.iterate.mountainduck.sync.queue.QueueAbortCallback;

import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronized access to persistent object queue with behavior to notify on change.
 *
 * @see ObjectQueue
 */
public class ConcurrentObjectQueue<Type> {
    private static final Logger log = LogManager.getLogger(ConcurrentObjectQueue.class.getName());

    /**
     * Name of queue
     */
    private final String name;

    /**
     * Persistent representation
     */
    protected final ObjectQueue<Type> proxy;

    /**
     * Cached memory copy. Updated on every change.
     */
    protected final ObjectQueue<Type> memory;

    /**
     * Fair lock shared with subclasses, which iterate memory while holding it.
     */
    protected final Lock lock
        = new ReentrantLock(true);

    /**
     * Callback on change
     */
    private final LockingQueueNotifier notifier;

    public ConcurrentObjectQueue(final Local file,
                                 final ObjectQueue.Converter<Type> serializer,
                                 final QueueAbortCallback shutdown) throws BackgroundException {
        try {
            log.debug("Loading tape {}", file);
            // Opens or creates the queue file at the given path, using the supplied converter for
            // its elements.
            proxy = ObjectQueue.create(new QueueFile.Builder(new File(file.getAbsolute())).build(), serializer);
            memory = ObjectQueue.createInMemory();
            try {
                // A RuntimeException from next is treated as one unreadable element; it is logged
                // and removed so the loop can move on to the next one.
                for(final Iterator<Type> iterator = proxy.iterator(); iterator.hasNext(); ) {
                    try {
                        final Type operation = iterator.next();
                        memory.add(operation);
                    }
                    catch(RuntimeException e) {
                        log.error("Failure {} deserializing element while enumerating queue {}", e, file);
                        try {
                            // Skip to next element
                            iterator.remove();
                        }
                        catch(UnsupportedOperationException f) {
                            // When the element cannot be removed, the handler below gives up the
                            // whole tape instead of looping on the same element.
                            throw new NoSuchElementException(f.getMessage());
                        }
                    }
                }
            }
            catch(NoSuchElementException e) {
                log.error("Failure {} reading element from queue {}. Clear {} elements from queue file", e, file, proxy.size());
                // Whatever was already copied into memory is dropped as well, so the file and the
                // copy stay in step.
                proxy.clear();
                memory.clear();
            }
        }
        catch(RuntimeException e) {
            // A runtime failure whose cause is an IOException is mapped from that cause, so the
            // caller sees the underlying I/O error; any other runtime failure is wrapped first.
            if(e.getCause() instanceof IOException) {
                log.error("Failure {} creating worker queue", e, e);
                throw new DefaultIOExceptionMappingService().map((IOException) e.getCause());
            }
            throw new DefaultIOExceptionMappingService().map(new IOException(e));
        }
        catch(IOException e) {
            log.error("Failure {} creating worker queue", e, e);
            throw new DefaultIOExceptionMappingService().map(e);
        }
        // The notifier stops waiting once the shutdown callback reports stopped, and its recheck
        // keeps a waiter waiting only while memory is empty, so an entry added without a delivered
        // signal is still seen within about a second.
        this.notifier = new LockingQueueNotifier(() -> !shutdown.isStopped(), memory::isEmpty);
        this.name = file.getName();
    }

    public LockingQueueNotifier notifier() {
        return notifier;
    }

    /**
     * Add to queue
     *
     * @param operation Element
     */
    public void add(final Type operation) throws IOException {
        lock.lock();
        try {
            log.debug("Add {} to {}", operation, proxy);
            // The file is written before the memory copy, so an IOException from the file leaves
            // memory unchanged and the two stay equal.
            proxy.add(operation);
            memory.add(operation);
            notifier.awake();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * @return Pending operation in queue
     */
    public Type poll() throws IOException {
        return this.poll(notifier);
    }

    /**
     * Returns the head without removing it; when the queue is empty it waits on the given notifier
     * and tries again each time that returns true, and returns null only once it returns false.
     */
    public Type poll(final LockingQueueNotifier notifier) throws IOException {
        final Type operation = peek();
        if(null == operation) {
            if(notifier.await()) {
                return this.poll(notifier);
            }
            return null;
        }
        return operation;
    }

    public Type peek() throws IOException {
        lock.lock();
        try {
            log.trace("Peek head from {}", proxy);
            return memory.peek();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns up to max elements from the head, read from memory.
     */
    public List<Type> peek(final int max) throws IOException {
        lock.lock();
        try {
            log.trace("Peek head from {}", proxy);
            return memory.peek(max);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Remove the head from the queue.
     */
    public void remove() throws IOException {
        lock.lock();
        try {
            log.debug("Remove head from {}", proxy);
            // As in add, the file is changed first, so a failed file write does not leave memory
            // one element shorter.
            proxy.remove();
            memory.remove();
            notifier.awake();
        }
        finally {
            lock.unlock();
        }
    }

    public List<Type> asList() {
        lock.lock();
        try {
            // memory is an in-memory queue, so the IOException below is not expected; if it
            // occurs, an empty list is returned.
            return memory.asList();
        }
        catch(IOException e) {
            log.warn("Unexpected I/O polling in memory queue");
            return Collections.emptyList();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Close file.
     */
    public void close() throws IOException {
        lock.lock();
        try {
            log.debug("Close {}", proxy);
            proxy.close();
            memory.close();
            // Wakes waiters so that threads blocked in poll stop waiting on this queue and check
            // it again.
            notifier.awake();
        }
        finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return memory.size();
        }
        finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            log.debug("Clear queue {}", proxy);
            // Any IOException from clearing is only logged.
            memory.clear();
            proxy.clear();
        }
        catch(IOException e) {
            log.error("Error {} clearing {}", e, proxy);
        }
        finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return memory.size() == 0;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns the file name captured at construction.
     */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConcurrentObjectQueue{");
        sb.append("name='").append(name).append('\'');
        sb.append(", proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }

}
