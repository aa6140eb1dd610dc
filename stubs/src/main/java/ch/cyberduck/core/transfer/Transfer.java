/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Transfer of files between the server and the local disk
 */
public abstract class Transfer {

    public enum Type {
        download,
        upload
    }

    protected final Host host;
    protected final List<TransferItem> roots;

    private final AtomicLong size = new AtomicLong();
    private final AtomicLong transferred = new AtomicLong();

    protected Transfer(final Host host, final List<TransferItem> roots) {
        this.host = host;
        this.roots = new ArrayList<>(roots);
    }

    public abstract Type getType();

    public List<TransferItem> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    /**
     * @param cache Listings of the server, which the filters of this stand-in do not share
     */
    public Transfer withCache(final Cache<Path> cache) {
        return this;
    }

    /**
     * @return Name of the first file and the number of other files
     */
    public String getName() {
        if(roots.isEmpty()) {
            return String.valueOf(host);
        }
        final String name = roots.get(0).remote.getName();
        if(roots.size() > 1) {
            return String.format("%s (%d more)", name, roots.size() - 1);
        }
        return name;
    }

    /**
     * @return Bytes to transfer
     */
    public Long getSize() {
        return size.get();
    }

    /**
     * @return Bytes transferred so far
     */
    public Long getTransferred() {
        return transferred.get();
    }

    public void addSize(final long bytes) {
        size.addAndGet(bytes);
    }

    public void addTransferred(final long bytes) {
        transferred.addAndGet(bytes);
    }

    /**
     * Clear size and bytes transferred before a new run
     */
    public synchronized void reset() {
        size.set(0L);
        transferred.set(0L);
    }

    /**
     * Remove roots contained in other roots
     */
    public void normalize() {
        final List<TransferItem> normalized = new ArrayList<>();
        for(TransferItem item : roots) {
            boolean child = false;
            for(TransferItem other : roots) {
                if(other != item && isChild(item.remote, other.remote)) {
                    child = true;
                    break;
                }
            }
            if(!child) {
                normalized.add(item);
            }
        }
        roots.clear();
        roots.addAll(normalized);
    }

    private static boolean isChild(final Path file, final Path parent) {
        final String prefix = parent.getAbsolute().endsWith(String.valueOf(Path.DELIMITER))
                ? parent.getAbsolute() : parent.getAbsolute() + Path.DELIMITER;
        return !file.getAbsolute().equals(parent.getAbsolute()) && file.getAbsolute().startsWith(prefix);
    }

    /**
     * Does nothing in this stub, and neither does stop(); the library's transfer records its
     * running or stopped state in them.
     */
    public void start() {
        //
    }

    public void stop() {
        //
    }

    /**
     * @return What to do with files that exist at the target
     */
    public abstract TransferAction action(Session<?> source, Session<?> destination, boolean resumeRequested, boolean reloadRequested,
                                          TransferPrompt prompt, ListProgressListener listener) throws BackgroundException;

    /**
     * @return Filter for the action
     */
    public abstract TransferPathFilter filter(Session<?> source, Session<?> destination, TransferAction action, ProgressListener listener);

    /**
     * @return Children of the folder to transfer
     */
    public abstract List<TransferItem> list(Session<?> session, Path remote, Local local, ListProgressListener listener) throws BackgroundException;

    /**
     * Transfer the file contents or create the folder
     *
     * @param local  File on the local disk to transfer from or to
     * @param status Prepared status, marked complete when done
     */
    public abstract void transfer(Session<?> session, Path file, Local local, TransferOptions options, TransferStatus status,
                                  ConnectionCallback prompt, ProgressListener progress, StreamListener listener) throws BackgroundException;

    @Override
    public String toString() {
        return String.format("%s{roots=%s}", this.getClass().getSimpleName(), roots);
    }
}
