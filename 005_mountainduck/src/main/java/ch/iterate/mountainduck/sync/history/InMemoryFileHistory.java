/*
 * Keeps file history items only in memory, in a least-recently-used cache built with size ten and
 * keyed by remote path; open, close and clear do nothing.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class InMemoryFileHistory implements FileHistory {
    private final LRUCache<Path, Item> files = LRUCache.build(10L);

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    public void clear() {
    }

    @Override
    public void add(Item item) {
        // A later item for the same remote path replaces the earlier one.
        files.put(item.remote, item);
    }

    /**
     * Returns all cached items sorted by ascending timestamp, oldest first.
     */
    public List<Item> find(int n) {
        return files.asMap().values().stream()
                .sorted(new Comparator<Item>() {
                    @Override
                    public int compare(final Item o1, final Item o2) {
                        return o1.timestamp.compareTo(o2.timestamp);
                    }
                }).collect(Collectors.toList());
    }
}
