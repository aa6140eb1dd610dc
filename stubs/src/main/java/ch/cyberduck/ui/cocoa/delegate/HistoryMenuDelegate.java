/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Menu of recently connected bookmarks.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.LocaleFactory;

public class HistoryMenuDelegate extends HostCollectionMenuDelegate {

    public HistoryMenuDelegate(final AbstractHostCollection collection, final MenuCallback callback) {
        super(collection, callback);
    }

    @Override
    protected String getPlaceholder() {
        return LocaleFactory.localizedString("No recently connected servers available", "Localizable");
    }
}
