/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sidebar items of the file manager. Headless on this machine: items are kept in memory per list and read back with
 * items().
 */
public class FinderSidebarService implements SidebarService {
    private static final Logger log = LogManager.getLogger(FinderSidebarService.class.getName());

    private static final Map<SidebarService.List, Map<Local, String>> items = new EnumMap<>(SidebarService.List.class);

    private final SidebarService.List list;

    public FinderSidebarService(final SidebarService.List list) {
        this.list = list;
    }

    @Override
    public void add(final Local file, final String name) {
        synchronized(items) {
            log.info("Add sidebar item {} for {} to {}", name, file, list);
            items.computeIfAbsent(list, l -> new LinkedHashMap<>()).put(file, name);
        }
    }

    /**
     * @return Items of the list, by file, in the order added
     */
    public Map<Local, String> items() {
        synchronized(items) {
            return new LinkedHashMap<>(items.getOrDefault(list, new LinkedHashMap<>()));
        }
    }

    @Override
    public void remove(final Local file) {
        synchronized(items) {
            log.info("Remove sidebar item for {} from {}", file, list);
            items.computeIfAbsent(list, l -> new LinkedHashMap<>()).remove(file);
        }
    }
}
