/*
 * Backs the General preferences panel. A checkbox stores the launch-at-login preference and
 * registers or unregisters the application with the login registry. A popup offers bookmark icon
 * sizes 16, 24 and 40, kept as string represented objects. Choosing one saves the parsed size and
 * flags the injected menu delegate for rebuilding.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.ApplicationLoginRegistry;
import ch.cyberduck.core.preferences.ApplicationLoginRegistryFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.cyberduck.ui.cocoa.delegate.AbstractMenuDelegate;

import org.rococoa.Foundation;
import org.rococoa.cocoa.foundation.NSInteger;

public class GeneralPreferencesPanelController extends PreferencesController {
    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Supplied by the caller; it is only flagged with setNeedsUpdate after the icon size changes.
     */
    private final AbstractMenuDelegate menu;

    public GeneralPreferencesPanelController(final AbstractMenuDelegate menu) {
        this.menu = menu;
    }

    @Override
    protected String getBundleName() {
        return "General";
    }

    @Override
    public void awakeFromNib() {
    }

    protected NSView panelGeneral;

    @Override
    public NSView getPanel() {
        return panelGeneral;
    }

    private NSButton loginItemButton;

    /**
     * @param b Checkbox
     */
    public void setLoginItemButton(NSButton b) {
        this.loginItemButton = b;
        this.loginItemButton.setTarget(this.id());
        this.loginItemButton.setAction(Foundation.selector("loginItemButtonClicked:"));
        this.loginItemButton.setState(preferences.getBoolean("loginitem.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void loginItemButtonClicked(final NSButton sender) {
        // The preference is written before registering, so it is saved even if registration fails;
        // the application is identified by bundle identifier and name from preferences.
        preferences.setProperty("loginitem.enable", sender.state() == NSCell.NSOnState);
        final Application application = new Application(preferences.getProperty("bundle.identifier"),
                preferences.getProperty("application.name"));
        final ApplicationLoginRegistry registry = ApplicationLoginRegistryFactory.get();
        if(sender.state() == NSCell.NSOnState) {
            registry.register(application);
        }
        else {
            registry.unregister(application);
        }
    }

    @Override
    public void setBookmarkSizePopup(NSPopUpButton b) {
        super.setBookmarkSizePopup(b);
        // This needs at least three items in the popup. Sizes are stored as strings so that the
        // lookup below matches; e.g. a saved size of 24 becomes "24" and selects index 1.
        b.itemAtIndex(new NSInteger(0)).setRepresentedObject(String.valueOf(16));
        b.itemAtIndex(new NSInteger(1)).setRepresentedObject(String.valueOf(24));
        b.itemAtIndex(new NSInteger(2)).setRepresentedObject(String.valueOf(40));
        b.selectItemAtIndex(b.indexOfItemWithRepresentedObject(String.valueOf(preferences.getInteger("bookmark.menu.icon.size"))));
    }

    public void bookmarkSizePopupClicked(NSPopUpButton sender) {
        // The represented string is parsed back to an int, e.g. "40" gives 40. The menu is then
        // marked for update so the bookmark menu is redrawn with the new icon size.
        preferences.setProperty("bookmark.menu.icon.size", Integer.parseInt(sender.selectedItem().representedObject()));
        menu.setNeedsUpdate(true);
    }

    public void setPanelGeneral(final NSView panelGeneral) {
        this.panelGeneral = panelGeneral;
    }
}
