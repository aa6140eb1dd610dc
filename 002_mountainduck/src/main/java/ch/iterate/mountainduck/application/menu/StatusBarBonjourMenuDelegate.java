/*
 * Lists Bonjour-discovered hosts in the status bar menu. It extends the Rendezvous delegate so
 * that each enabled entry also gets the per-bookmark submenu from BookmarkMenuHandler. Group
 * lookups are disabled with HostGroups.NONE.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostGroups;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.cyberduck.ui.cocoa.delegate.RendezvousMenuDelegate;
import ch.iterate.mountainduck.application.StatusBarController;

import org.rococoa.cocoa.foundation.NSInteger;

public class StatusBarBonjourMenuDelegate extends RendezvousMenuDelegate {
    private final BookmarkMenuHandler handler;

    public StatusBarBonjourMenuDelegate(final StatusBarController controller, final AbstractHostCollection collection, final MenuCallback callback) {
        super(collection, callback);
        this.handler = new BookmarkMenuHandler(controller, collection, HostGroups.NONE);
    }

    @Override
    public boolean menuUpdateItemAtIndex(NSMenu menu, NSMenuItem item, NSInteger row, boolean cancel) {
        // The base class fills the item first, and its enabled flag decides whether the row is a
        // real host or a placeholder.
        boolean c = super.menuUpdateItemAtIndex(menu, item, row, cancel);
        if(item.isEnabled()) {
            item.setSubmenu(handler.build((Host) itemForIndex(row), item));
        }
        else {
            // A disabled row is relabelled to say that no Bonjour services are available.
            item.setTitle(LocaleFactory.localizedString("No Bonjour services available", "Localizable"));
        }
        return c;
    }

    @Override
    public boolean validateMenuItem(NSMenuItem sender) {
        // Only the default action is checked against the handler, which disables entries whose
        // host is no longer in the collection; every other action stays enabled.
        if(sender.action().equals(this.getDefaultAction())) {
            return handler.validateMenuItem(sender);
        }
        return true;
    }
}
