/*
 * Shows recently used connections in the status bar menu. Each history entry that resolves to a
 * host gets the per-bookmark submenu from BookmarkMenuHandler. All validation is delegated to that
 * handler.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.HistoryCollection;
import ch.cyberduck.core.HostGroups;
import ch.cyberduck.core.local.WorkspaceApplicationLauncher;
import ch.cyberduck.ui.cocoa.delegate.HistoryMenuDelegate;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.iterate.mountainduck.application.StatusBarController;

import org.rococoa.cocoa.foundation.NSInteger;

public class StatusBarHistoryMenuDelegate extends HistoryMenuDelegate {

    private final BookmarkMenuHandler handler;

    public StatusBarHistoryMenuDelegate(final StatusBarController controller, final AbstractHostCollection collection, final MenuCallback callback) {
        super(collection, callback);
        this.handler = new BookmarkMenuHandler(controller, collection, HostGroups.NONE);
    }

    @Override
    public boolean menuUpdateItemAtIndex(final NSMenu menu, final NSMenuItem item, final NSInteger row, final boolean cancel) {
        final boolean c = super.menuUpdateItemAtIndex(menu, item, row, cancel);
        if(item.isEnabled()) {
            // Rows without a represented object have no host behind them, so they get no submenu.
            if(null != item.representedObject()) {
                item.setSubmenu(handler.build(itemForIndex(row), item));
            }
        }
        return c;
    }

    public void historyMenuClicked(final NSMenuItem sender) {
        // Opens the folder that stores the default history collection in the workspace.
        new WorkspaceApplicationLauncher().open(HistoryCollection.defaultCollection().getFolder());
    }

    @Override
    public boolean validateMenuItem(final NSMenuItem item) {
        // Unlike the Bonjour delegate, this one validates every action through the handler,
        // including the submenu actions.
        return handler.validateMenuItem(item);
    }
}
