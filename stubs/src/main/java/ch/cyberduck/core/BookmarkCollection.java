/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * The bookmarks, one .duck file each in the Bookmarks folder of the support folder
 */
public class BookmarkCollection extends MonitorFolderHostCollection {

    public static final Comparator<Host> SORT_BY_NICKNAME = Comparator.comparing(
            (Host h) -> StringUtils.defaultString(BookmarkNameProvider.toString(h)), String.CASE_INSENSITIVE_ORDER);

    public static final Comparator<Host> SORT_BY_HOSTNAME = Comparator.comparing(
            (Host h) -> StringUtils.defaultString(h.getHostname()), String.CASE_INSENSITIVE_ORDER);

    public static final Comparator<Host> SORT_BY_PROTOCOL = Comparator.comparing(
            (Host h) -> null == h.getProtocol() ? StringUtils.EMPTY : StringUtils.defaultString(h.getProtocol().getName()),
            String.CASE_INSENSITIVE_ORDER);

    private static BookmarkCollection DEFAULT_COLLECTION;

    public static synchronized BookmarkCollection defaultCollection() {
        if(null == DEFAULT_COLLECTION) {
            DEFAULT_COLLECTION = new BookmarkCollection(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), "Bookmarks"));
        }
        return DEFAULT_COLLECTION;
    }

    public BookmarkCollection(final Local folder) {
        super(folder);
    }

    /**
     * @param extension File name extension of the bookmark files
     */
    public BookmarkCollection(final Local folder, final String extension) {
        super(folder, extension);
    }
}
