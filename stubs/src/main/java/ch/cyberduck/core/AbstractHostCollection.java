/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of bookmarks
 */
public abstract class AbstractHostCollection extends Collection<Host> {

    /**
     * @return Bookmark with this UUID or null
     */
    public Host lookup(final String uuid) {
        if(null == uuid) {
            return null;
        }
        for(Host bookmark : this.toArray(new Host[0])) {
            if(uuid.equals(bookmark.getUuid())) {
                return bookmark;
            }
        }
        return null;
    }

    /**
     * @return Saved bookmark for the same protocol, host name, port, and user name if the input has one
     */
    public Optional<Host> find(final Host input) {
        for(Host bookmark : this.toArray(new Host[0])) {
            if(!Objects.equals(bookmark.getProtocol(), input.getProtocol())) {
                continue;
            }
            if(!StringUtils.equals(bookmark.getHostname(), input.getHostname())) {
                continue;
            }
            if(bookmark.getPort() != input.getPort()) {
                continue;
            }
            final String username = null == input.getCredentials() ? null : input.getCredentials().getUsername();
            if(StringUtils.isNotBlank(username) &&
                    (null == bookmark.getCredentials() || !StringUtils.equals(username, bookmark.getCredentials().getUsername()))) {
                continue;
            }
            return Optional.of(bookmark);
        }
        return Optional.empty();
    }

    public boolean allowsEdit() {
        return true;
    }

    public boolean allowsDelete() {
        return true;
    }

    /**
     * @return Accepted bookmarks, all in the group with empty name
     */
    public Map<String, List<Host>> groups(final HostFilter filter) {
        return this.groups(HostGroups.NONE, filter, null);
    }

    /**
     * @param groups     Group names of a bookmark; a bookmark without group goes to the group with empty name
     * @param filter     Bookmarks to include
     * @param comparator Order within a group, collection order if null
     * @return Group name to bookmarks, group names in alphabetical order with the empty name first
     */
    public Map<String, List<Host>> groups(final HostGroups groups, final HostFilter filter, final Comparator<Host> comparator) {
        final Map<String, List<Host>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for(Host bookmark : this.toArray(new Host[0])) {
            if(!filter.accept(bookmark)) {
                continue;
            }
            final Set<String> names = groups.groups(bookmark);
            if(names.isEmpty()) {
                result.computeIfAbsent(StringUtils.EMPTY, k -> new ArrayList<>()).add(bookmark);
            }
            else {
                for(String name : names) {
                    result.computeIfAbsent(name, k -> new ArrayList<>()).add(bookmark);
                }
            }
        }
        if(null != comparator) {
            for(List<Host> list : result.values()) {
                list.sort(comparator);
            }
        }
        return result;
    }

    /**
     * Read the bookmarks
     */
    public void load() throws ch.cyberduck.core.exception.AccessDeniedException {
        this.collectionLoaded();
    }
}
