/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.lang3.StringUtils;

/**
 * Display names of bookmarks
 */
public final class BookmarkNameProvider {

    private BookmarkNameProvider() {
    }

    /**
     * @return Nickname, else the host name with the user name
     */
    public static String toString(final Host bookmark) {
        if(StringUtils.isNotBlank(bookmark.getNickname())) {
            return bookmark.getNickname();
        }
        return toHostname(bookmark, true);
    }

    /**
     * @param username Prefix with the user name when there is one
     * @return Host name, else the protocol name
     */
    public static String toHostname(final Host bookmark, final boolean username) {
        String hostname = bookmark.getHostname();
        if(StringUtils.isBlank(hostname)) {
            hostname = null == bookmark.getProtocol() ? StringUtils.EMPTY : bookmark.getProtocol().getName();
        }
        if(username && null != bookmark.getCredentials() && StringUtils.isNotBlank(bookmark.getCredentials().getUsername())) {
            return String.format("%s@%s", bookmark.getCredentials().getUsername(), hostname);
        }
        return hostname;
    }
}
