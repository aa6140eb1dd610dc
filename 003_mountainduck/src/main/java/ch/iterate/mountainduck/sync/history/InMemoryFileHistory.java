/*
 * Keeps file history in memory in an LRU cache of at most 1000 entries keyed by remote path, so
 * only the latest item added for each path survives. open and close do nothing, and find sorts by
 * timestamp to return the newest items.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InMemoryFileHistory implements FileHistory {
    private static final Logger log = LogManager.getLogger(InMemoryFileHistory.class.getName());

    private final LRUCache<Path, Item> files = LRUCache.build(1000L);

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void clear() {
        files.clear();
    }

    @Override
    public void add(final Item item) {
        log.debug("Add item {} {}", item.remote, item);
        files.put(item.remote, item);
    }

    @Override
    public List<Item> find(final int limit) {
        final List<Item> items = new ArrayList<>(files.asMap().values());
        items.sort(new Comparator<Item>() {
            @Override
            public int compare(final Item o1, final Item o2) {
                return o1.timestamp.compareTo(o2.timestamp);
            }
        });
        // Returns the last limit items in ascending time order, oldest first. For example, 5 items
        // with limit 3 gives indexes 2 to 4. A limit of 0 gives an empty list, and a limit larger
        // than the size returns everything.
        return items.subList(Integer.max(0, items.size() - limit), items.size());
    }
}
