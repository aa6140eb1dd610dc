/*
 * Keeps a bounded, disk-persisted log of recent file history items and answers newest-first
 * lookups over it. open must run first: it creates the directory and the tape file, and it
 * replaces a file that cannot be loaded; close then releases the file. Every read and write takes
 * one fair lock and goes through a ConcurrentObjectQueue, which keeps the file and an in-memory
 * copy in step, so find and trim only scan memory. Items are appended at the tail, and add drops
 * the oldest from the head once the configured size is exceeded.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklistChain;
import ch.iterate.mountainduck.sync.queue.QueueAbortCallback;
import ch.iterate.mountainduck.sync.queue.tape.ConcurrentObjectQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persist recent changes on disk.
 */
public class TapeFileHistory implements FileHistory, QueueAbortCallback {
    private static final Logger log = LogManager.getLogger(TapeFileHistory.class.getName());

    private final Preferences preferences
        = PreferencesFactory.get();

    /**
     * Items whose remote path matches the temporary or lock-owner filename patterns are still
     * stored, but find leaves them out of its results.
     */
    private final FilesystemFilenameBlacklist ignored = new FilesystemFilenameBlacklistChain(
        FilesystemFilenameBlacklist.temporary,
        FilesystemFilenameBlacklist.lockowner);

    private final Local directory;

    /**
     * Fair lock: waiting threads get it in arrival order, so a burst of add calls cannot starve
     * find.
     */
    private final Lock lock
        = new ReentrantLock(true);

    /**
     * Null until open succeeds; close, find, trim and clear return early while it is null.
     */
    private ConcurrentObjectQueue<FileHistory.Item> queue;

    public TapeFileHistory(final Local directory) {
        this.directory = directory;
    }

    @Override
    public void open() throws BackgroundException {
        log.info("Open history in {}", directory);
        new DefaultLocalDirectoryFeature().mkdir(directory);
        final Local file = LocalFactory.get(directory, "history.tape");
        try {
            // Passing this as the abort callback means the queue's notifier is never told to stop,
            // because isStopped here returns false.
            queue = new ConcurrentObjectQueue<>(file,
                new TapeFileHistoryItemConverter(), this);
        }
        catch(BackgroundException e) {
            // Trash corrupt queue
            log.error("Trash corrupt history tape with error {}", e.getMessage());
            // The unreadable tape is moved to the trash so the retry below starts from a new empty
            // file; if the retry also fails, the exception reaches the caller.
            LocalTrashFactory.get().trash(file);
            queue = new ConcurrentObjectQueue<>(file,
                new TapeFileHistoryItemConverter(), this);
        }
    }

    @Override
    public void close() throws BackgroundException {
        lock.lock();
        try {
            if(null == queue) {
                return;
            }
            queue.close();
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void add(FileHistory.Item item) {
        lock.lock();
        try {
            log.debug("Add item {}", item);
            queue.add(item);
            // Drops the oldest entries until the size is at most the preference value; with a
            // limit of 100 and 101 entries after the add, one head entry is removed.
            while(queue.size() > preferences.getInteger("fs.sync.history.peek.size")) {
                queue.remove();
            }
        }
        catch(IOException e) {
            // The failure is only logged, so callers cannot tell whether the item was stored.
            log.error("Error {} adding {} to file history queue {}", e, item, queue);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public List<FileHistory.Item> find(final int limit) {
        lock.lock();
        try {
            if(null == queue) {
                return Collections.emptyList();
            }
            // Works on a copy so that the view, the reverse and the removal below change only this
            // list and not the queue's contents.
            List<FileHistory.Item> list = new ArrayList<>(queue.asList());
            // Takes the newest entries from the tail; with 10 items and a limit of 3 this is
            // indices 7 to 9, and a limit above the size takes the whole list.
            final List<FileHistory.Item> peek = list.subList(Integer.max(0, list.size() - limit), list.size());
            // Reverses the view in place so the newest item comes first.
            Collections.reverse(peek);
            peek.removeIf(item -> ignored.contains(item.remote));
            // Ignored entries are dropped after the limit is applied, so fewer than limit items
            // can be returned; distinct then removes equal items and keeps the first, newest
            // occurrence.
            return peek.stream().distinct().collect(Collectors.toList());
        }
        catch(IllegalStateException e) {
            return Collections.emptyList();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Removes head entries until at most items remain; a value of zero or less empties the queue.
     */
    public void trim(final int items) {
        lock.lock();
        try {
            if(null == queue) {
                return;
            }
            while(queue.size() > items) {
                queue.remove();
            }
        }
        catch(IllegalStateException ignored) {
            // Empty queue
        }
        catch(IOException e) {
            log.error("Error {} trimming {}", e, queue);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            if(null == queue) {
                return;
            }
            queue.clear();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    /**
     * Prints every stored item for the history directory given as the first argument, then closes
     * the tape.
     */
    public static void main(String[] args) throws Exception {
        TapeFileHistory history = new TapeFileHistory(LocalFactory.get(args[0]));
        history.open();
        for(FileHistory.Item o : history.queue.asList()) {
            System.out.println(o.toString());
        }
        history.close();
    }
}
