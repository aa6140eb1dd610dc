/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the groups a bookmark belongs to; a bookmark without group is listed on its own
 */
@FunctionalInterface
public interface HostGroups {

    /**
     * No groups
     */
    HostGroups NONE = host -> Collections.emptySet();

    /**
     * Groups named by the labels of the bookmark
     */
    HostGroups LABELS = host -> null == host.getLabels() ? Collections.emptySet() : new LinkedHashSet<>(host.getLabels());

    Set<String> groups(Host host);
}
