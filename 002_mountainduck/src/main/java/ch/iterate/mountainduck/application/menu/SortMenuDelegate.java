/*
 * Provides the three-item "sort by" menu for bookmarks and keeps the collection ordered. Choosing
 * an item stores the sort key in the "bookmark.sort" preference, sorts the collection in place,
 * and tells the parent menu delegate to reload. The same sort also runs whenever a bookmark is
 * added or changed, so the list stays ordered without the user choosing again.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractCollectionListener;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.ui.cocoa.delegate.AbstractMenuDelegate;
import ch.cyberduck.ui.cocoa.delegate.CollectionMenuDelegate;
import ch.iterate.mountainduck.service.BookmarkSortingComparators;

import java.util.List;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSInteger;

public class SortMenuDelegate extends AbstractMenuDelegate {
    private final Preferences preferences = PreferencesFactory.get();

    private final CollectionMenuDelegate parent;
    private final AbstractHostCollection bookmarks;

    public SortMenuDelegate(final CollectionMenuDelegate parent, final AbstractHostCollection bookmarks) {
        this.parent = parent;
        this.bookmarks = bookmarks;
        // Re-sorts on every addition or change; removals need no re-sort because deleting an item
        // keeps the remaining order.
        this.bookmarks.addListener(new AbstractCollectionListener<Host>() {
            @Override
            public void collectionItemAdded(final Host item) {
                sort();
            }

            @Override
            public void collectionItemChanged(final Host item) {
                sort();
            }
        });
    }

    @Override
    public Selector getDefaultAction() {
        return Foundation.selector("menuItemClicked:");
    }

    @Override
    public boolean menuUpdateItemAtIndex(final NSMenu menu, final NSMenuItem item, final NSInteger row, final boolean cancel) {
        // Row 0 is nickname, row 1 is hostname and row 2 is protocol. Each item's selector must
        // exactly match the name of the method below it, spelling included, or the click reaches
        // no method.
        if(row.intValue() == 0) {
            item.setEnabled(true);
            item.setTitle(LocaleFactory.localizedString("Nickname", "Main"));
            item.setTarget(this.id());
            item.setAction(Foundation.selector("sortBookmarksByNickame:"));
            // The checkmark follows the stored preference; if the preference holds none of the
            // three keys, no row is checked.
            item.setState("nickname".equals(preferences.getProperty("bookmark.sort")) ? NSCell.NSOnState : NSCell.NSOffState);
        }
        if(row.intValue() == 1) {
            item.setEnabled(true);
            item.setTitle(LocaleFactory.localizedString("Hostname", "Main"));
            item.setTarget(this.id());
            item.setAction(Foundation.selector("sortBookmarksByHostname:"));
            item.setState("hostname".equals(preferences.getProperty("bookmark.sort")) ? NSCell.NSOnState : NSCell.NSOffState);
        }
        if(row.intValue() == 2) {
            item.setEnabled(true);
            item.setTitle(LocaleFactory.localizedString("Protocol", "Main"));
            item.setTarget(this.id());
            item.setAction(Foundation.selector("sortBookmarksByProtocol:"));
            item.setState("protocol".equals(preferences.getProperty("bookmark.sort")) ? NSCell.NSOnState : NSCell.NSOffState);
        }
        // The base delegate still performs its own update after the item is filled in.
        return super.menuUpdateItemAtIndex(menu, item, row, cancel);
    }

    @Override
    public NSInteger numberOfItemsInMenu(NSMenu menu) {
        // This count must match the three rows handled in menuUpdateItemAtIndex.
        return new NSInteger(3);
    }

    public void sortBookmarksByNickame(final ID sender) {
        // The preference is written before sorting, so the comparator used in sort can reflect the
        // new choice.
        preferences.setProperty("bookmark.sort", "nickname");
        this.sort();
    }

    public void sortBookmarksByHostname(final ID sender) {
        preferences.setProperty("bookmark.sort", "hostname");
        this.sort();
    }

    public void sortBookmarksByProtocol(final ID sender) {
        preferences.setProperty("bookmark.sort", "protocol");
        this.sort();
    }

    /**
     * Reorders the collection and then makes the parent delegate rebuild its menu from it, so the
     * displayed order matches.
     */
    public void sort() {
        this.sort(bookmarks);
        parent.collectionLoaded();
    }

    public void sort(final List<Host> bookmarks) {
        // Sorts the list in place with the comparator from BookmarkSortingComparators.
        bookmarks.sort(BookmarkSortingComparators.getComparator());
    }
}
