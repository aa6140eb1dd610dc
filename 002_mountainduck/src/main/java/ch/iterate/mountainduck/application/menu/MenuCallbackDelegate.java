/*
 * Forwards one menu selection to several callbacks in the order they were passed to the
 * constructor.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;

public class MenuCallbackDelegate implements MenuCallback {

    private final MenuCallback[] delegates;

    public MenuCallbackDelegate(final MenuCallback... delegates) {
        this.delegates = delegates;
    }

    @Override
    public void selected(final NSMenuItem item) {
        // With no delegates the selection is ignored; each callback runs even if others were
        // registered before it.
        for(MenuCallback c : delegates) {
            c.selected(item);
        }
    }
}
