/*
 * Keeps one Filesystem per Host bookmark, finds the filesystem whose mount point holds a local
 * path, and passes mount and unmount events to registered listeners. Entries are added by register
 * and dropped by remove, disconnected or clear. connected only notifies listeners, while
 * disconnected first removes the entry and then notifies. getStatus walks the registered
 * filesystems to pick one overall sync state, then merges each one's queue and indexer stats,
 * pending operations and recent history into a single Status. The shared instance comes from
 * get(), and SORT_BY_STATUS reads that same instance to order hosts.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FilesystemMountRegistry {
    private static final Logger log = LogManager.getLogger(FilesystemMountRegistry.class.getName());

    /**
     * Created by get() on its first call; nothing else in this class assigns it.
     */
    private static FilesystemMountRegistry singleton = null;

    /**
     * Keyed by Host, so registering a second filesystem for an equal host replaces the first.
     */
    private final Map<Host, Filesystem> internal = new ConcurrentHashMap<>();

    /**
     * A listener added twice is kept once. Both notify loops iterate over an array copy, so a
     * callback may add or remove listeners without disturbing the loop.
     */
    private final Set<Listener> listeners = new HashSet<>();
    private final Preferences preferences = PreferencesFactory.get();

    /**
     * Receives the filesystem passed to connected or disconnected.
     */
    public interface Listener {
        void mounted(Filesystem fs);

        void unmounted(Filesystem fs);
    }

    public static FilesystemMountRegistry get() {
        if(null == singleton) {
            singleton = new FilesystemMountRegistry();
        }
        return singleton;
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns this so the call can be chained, as FilesystemMountWorker does when it keeps the
     * result. Listeners are not told here; only connected does that.
     */
    public FilesystemMountRegistry register(final Filesystem fs) {
        log.info("Register bookmark {} with filesystem {}", fs.getHost(), fs);
        internal.put(fs.getHost(), fs);
        return this;
    }

    /**
     * Leaves the map as it is, so the filesystem must already be registered for get or lookup to
     * find it. Null listener entries are skipped.
     */
    public void connected(final Filesystem fs) {
        log.info("Connected filesystem {}", fs);
        for(Listener listener : listeners.toArray(new Listener[listeners.size()])) {
            if(listener != null) {
                log.debug("Notify listener {}", listener);
                listener.mounted(fs);
            }
        }
    }

    public void disconnected(final Filesystem fs) {
        // Removal happens before notifying, so a listener calling get or lookup from unmounted no
        // longer finds this filesystem.
        this.remove(fs);
        for(Listener listener : listeners.toArray(new Listener[listeners.size()])) {
            if(listener != null) {
                log.info("Notify listener {}", listener);
                listener.unmounted(fs);
            }
        }
    }

    public Filesystem get(final Host bookmark) {
        return internal.get(bookmark);
    }

    /**
     * Removes by the filesystem's host and logs a warning when no entry existed. Returns the
     * argument, not the removed value, in both cases.
     */
    public Filesystem remove(final Filesystem fs) {
        log.info("Remove bookmark {}", fs);
        final Filesystem removed = internal.remove(fs.getHost());
        if(null == removed) {
            log.warn("Failed to remove {} from registry", fs);
        }
        return fs;
    }

    /**
     * Each entry goes through remove so every removal is logged, and the final clear empties
     * whatever is left. Removing while iterating values() is permitted on a ConcurrentHashMap.
     * Listeners are not notified.
     */
    public void clear() {
        for(Filesystem id : internal.values()) {
            this.remove(id);
        }
        internal.clear();
    }

    public Set<Filesystem> values() {
        // A copy, so callers iterate a snapshot that later register or remove calls do not change.
        return new HashSet<>(internal.values());
    }

    public Filesystem lookup(final String path) {
        return this.lookup(LocalFactory.get(path));
    }

    /**
     * Returns the first filesystem whose mount point equals the path or has the path below it,
     * skipping filesystems that have no mount point. Map iteration order is unspecified, so with
     * nested mount points either may be returned. Returns null when nothing matches.
     */
    public Filesystem lookup(final Local local) {
        for(Filesystem fs : internal.values()) {
            final Local mount = fs.getMountpoint();
            if(mount == null) {
                continue;
            }
            if(local.isChild(mount) || local.equals(mount)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Result of getStatus: an overall sync state with its localized title, queue and indexer stats
     * folded with combine from IDLE, and per-host lists of in-progress and recent history items.
     */
    public static final class Status {
        public enum Sync {
            idle, busy, paused, error
        }

        public final Sync sync;
        public final String title;
        public SyncQueue.Stats queue
            = SyncQueue.Stats.IDLE;
        public DirectoryIndexer.Stats indexer
            = DirectoryIndexer.Stats.IDLE;

        public final java.util.Map<Host, List<FileHistory.Item>> inprogress
            = new java.util.HashMap<>();
        public final java.util.Map<Host, List<FileHistory.Item>> history
            = new java.util.HashMap<>();

        public Status(final Sync status, final String title) {
            this.sync = status;
            this.title = title;
        }

        /**
         * Replaces any list already stored for the host.
         */
        public void addHistory(final Host host, final List<FileHistory.Item> history) {
            this.history.put(host, history);
        }

        public void addInProgress(final Host host, final List<FileHistory.Item> files) {
            this.inprogress.put(host, files);
        }

        public void addStats(final SyncQueue.Stats stats) {
            this.queue = this.queue.combine(stats);
        }

        public void addStats(final DirectoryIndexer.Stats stats) {
            this.indexer = this.indexer.combine(stats);
        }
    }

    /**
     * The start state is paused when the global preference fs.sync.queue.paused is set, otherwise
     * idle. Each filesystem's queue state then replaces it; a stopped queue maps to error yet
     * keeps the "Sync Paused" title. An idle queue defers to its indexer, where only busy changes
     * the result. Because an idle queue leaves a paused start state in place and the loop then
     * ends, a global pause holds unless the first filesystem visited reports some other state.
     */
    public Status getStatus() {
        Status status = preferences.getBoolean("fs.sync.queue.paused") ?
            new Status(Status.Sync.paused, LocaleFactory.localizedString("Sync Paused", "Disk")) :
            new Status(Status.Sync.idle, LocaleFactory.localizedString("In Sync", "Disk"));
        for(Filesystem fs : internal.values()) {
            final SyncQueue queue = fs.getQueue();
            switch(queue.getStatus()) {
                case paused:
                    status = new Status(Status.Sync.paused, LocaleFactory.localizedString("Sync Paused", "Disk"));
                    break;
                case stopped:
                    status = new Status(Status.Sync.error, LocaleFactory.localizedString("Sync Paused", "Disk"));
                    break;
                case pausing:
                case busy:
                    status = new Status(Status.Sync.busy, LocaleFactory.localizedString("Sync in Progress", "Disk"));
                    break;
                case idle:
                    final DirectoryIndexer indexer = fs.getIndexer();
                    switch(indexer.getStatus()) {
                        case paused:
                        case stopped:
                            log.warn("Ignore paused status of indexer {}", indexer);
                            break;
                        case busy:
                            status = new Status(Status.Sync.busy, LocaleFactory.localizedString("Indexing", "Disk"));
                            break;
                    }
                    break;
            }
            // Ends the first pass at the first non-idle state, so with one busy and one paused
            // filesystem the result depends on map order.
            if(status.sync != Status.Sync.idle) {
                break;
            }
        }
        // The second pass covers every filesystem, however early the first pass ended.
        for(Filesystem fs : internal.values()) {
            final SyncQueue queue = fs.getQueue();
            status.addStats(queue.stats());

            final DirectoryIndexer indexer = fs.getIndexer();
            status.addStats(indexer.stats());

            // Peeks at most fs.sync.queue.peek.size queued operations, resolves each remote path
            // to its local path under this filesystem's mount point, and sorts by timestamp,
            // oldest first.
            status.addInProgress(fs.getHost(), queue.find(preferences.getInteger("fs.sync.queue.peek.size"))
                .stream().map(operation -> new FileHistory.Item(operation.getRemote(),
                    new FilesystemMountResolver(fs.getOperations()).resolve(operation.getRemote()),
                    FileHistory.Item.Origin.fromOperation(operation.getOperation()),
                    operation.getOperation(),
                    operation.getApplication())).sorted(Comparator.comparing(o -> o.timestamp)).collect(Collectors.toList()));

            final FileHistory history = fs.getHistory();
            // Recent history is capped by fs.sync.history.peek.size.
            status.addHistory(fs.getHost(), history.find(preferences.getInteger("fs.sync.history.peek.size")));
        }
        return status;
    }

    /**
     * Orders hosts that have a registered filesystem before hosts that have none, and treats two
     * hosts in the same group as equal, so a stable sort keeps their order. The registry is
     * fetched once, when the comparator is created. Example: compare(mounted, unmounted) returns
     * -1 and compare(unmounted, mounted) returns 1.
     */
    public static final Comparator<Host> SORT_BY_STATUS = new Comparator<Host>() {
        private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();

        @Override
        public int compare(final Host o1, final Host o2) {
            if(registry.get(o1) == null && registry.get(o2) == null) {
                return 0;
            }
            if(registry.get(o1) != null && registry.get(o2) != null) {
                return 0;
            }
            if(registry.get(o1) != null) {
                return -1;
            }
            if(null != registry.get(o2)) {
                return 1;
            }
            return 0;
        }
    };
}
