/*
 * Builds the bookmark comparator from preferences. bookmark.sort selects hostname or protocol
 * ordering and falls back to nickname ordering for any other value. When
 * bookmark.menu.sort.connected is set, mount status ordering is applied first and the selected
 * order breaks ties.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.util.Comparator;

public class BookmarkSortingComparators {

    public static final String SORT_NICKNAME_PROPERTY = "nickname";
    public static final String SORT_HOSTNAME_PROPERTY = "hostname";
    public static final String SORT_PROTOCOL_PROPERTY = "protocol";

    public static Comparator<Host> getComparator() {
        final Comparator<Host> proxy;
        // A null property value makes this String switch throw NullPointerException; any unknown
        // value falls through to nickname ordering.
        switch(PreferencesFactory.get().getProperty("bookmark.sort")) {
            case SORT_HOSTNAME_PROPERTY:
                proxy = BookmarkCollection.SORT_BY_HOSTNAME;
                break;
            case SORT_PROTOCOL_PROPERTY:
                proxy = BookmarkCollection.SORT_BY_PROTOCOL;
                break;
            default:
                proxy = BookmarkCollection.SORT_BY_NICKNAME;
                break;
        }
        if(PreferencesFactory.get().getBoolean("bookmark.menu.sort.connected")) {
            return new Comparator<Host>() {
                @Override
                public int compare(final Host o1, final Host o2) {
                    final int status = FilesystemMountRegistry.SORT_BY_STATUS.compare(o1, o2);
                    // Two hosts with equal status are compared by the selected order; when their
                    // status differs, status alone decides.
                    if(0 == status) {
                        return proxy.compare(o1, o2);
                    }
                    return status;
                }
            };
        }
        return proxy;
    }
}
