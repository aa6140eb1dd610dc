/*
 * Loads the search view from a bundle and turns the text typed into its search field into a host
 * filter for the status bar menu. The constructor loads the bundle, which is where the search view
 * and search field are expected to be set; getFilter reads that field each time it is called.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSSearchField;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.BookmarkSearchFilter;
import ch.cyberduck.core.HostFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller in control of the status bar dropdown searchview
 */
public class StatusBarSearchController extends BundleController {
    private static final Logger log = LogManager.getLogger(StatusBarSearchController.class.getName());

    /**
     * The status bar search menu item view containing the search field
     */
    private NSView searchView;

    /**
     * The search field loaded from the bundle.
     */
    private NSSearchField searchField;

    @Override
    protected String getBundleName() {
        return "Search";
    }

    public StatusBarSearchController() {
        // Loading happens at construction, so getSearchField and getFilter depend on the bundle
        // having supplied the field by then.
        this.loadBundle();
    }

    public void setSearchView(final NSView searchView) {
        this.searchView = searchView;
    }

    public void setSearchField(final NSSearchField searchField) {
        this.searchField = searchField;
    }

    public NSView getSearchView() {
        return searchView;
    }

    public NSSearchField getSearchField() {
        return searchField;
    }

    /**
     * Builds a new filter from the field's current text on every call.
     */
    public HostFilter getFilter() {
        String input = searchField.stringValue();

        // Empty or whitespace-only input, for example "  ", returns BookmarkSearchFilter.NONE
        // instead of a filter for blank text.
        if(StringUtils.isBlank(input)) {
            return BookmarkSearchFilter.NONE;
        }

        log.debug("Return filter {}", input);
        return new BookmarkSearchFilter(input);
    }
}
