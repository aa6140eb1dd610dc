/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.lang3.StringUtils;

/**
 * Bookmarks whose nickname, hostname, user name, default path or labels contain every word of the search
 * input, ignoring case
 */
public class BookmarkSearchFilter implements HostFilter {

    /**
     * Accepts every bookmark
     */
    public static final HostFilter NONE = host -> true;

    private final String[] words;

    public BookmarkSearchFilter(final String input) {
        this.words = StringUtils.split(StringUtils.defaultString(input).toLowerCase());
    }

    @Override
    public boolean accept(final Host host) {
        final StringBuilder text = new StringBuilder();
        text.append(BookmarkNameProvider.toString(host)).append('\n');
        text.append(StringUtils.defaultString(host.getHostname())).append('\n');
        if(null != host.getCredentials()) {
            text.append(StringUtils.defaultString(host.getCredentials().getUsername())).append('\n');
        }
        text.append(StringUtils.defaultString(host.getDefaultPath())).append('\n');
        if(null != host.getLabels()) {
            text.append(StringUtils.join(host.getLabels(), '\n'));
        }
        final String haystack = text.toString().toLowerCase();
        for(String word : words) {
            if(!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
