/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Menu of the bookmarks of services found with Bonjour.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.LocaleFactory;

public class RendezvousMenuDelegate extends HostCollectionMenuDelegate {

    public RendezvousMenuDelegate(final AbstractHostCollection collection, final MenuCallback callback) {
        super(collection, callback);
    }

    @Override
    protected String getPlaceholder() {
        return LocaleFactory.localizedString("No Bonjour services available", "Localizable");
    }
}
