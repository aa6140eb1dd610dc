/*
 * Lets the user choose whether the application starts at login, through one checkbox bound to the
 * "loginitem.enable" preference. The interface loader hands over the panel view and the button
 * through the setters. The button setter points clicks at loginItemButtonClicked and shows the
 * stored setting. Each click saves the new state and then registers or unregisters the application
 * with the platform login registry.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.ApplicationLoginRegistry;
import ch.cyberduck.core.preferences.ApplicationLoginRegistryFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.rococoa.Foundation;

/**
 * Preferences panel to register the application as a login item
 */
public class LoginItemPreferencesPanelController extends BundleController {

    private final Preferences preferences
            = PreferencesFactory.get();

    @Override
    protected String getBundleName() {
        return "Loginitem";
    }

    /**
     * Set by the interface loader through setPanelLoginitem; getPanel returns null until then.
     */
    protected NSView panelLoginitem;

    public void setPanelLoginitem(final NSView panelLoginitem) {
        this.panelLoginitem = panelLoginitem;
    }

    public NSView getPanel() {
        return panelLoginitem;
    }

    private NSButton loginItemButton;

    public void setLoginItemButton(final NSButton button) {
        this.loginItemButton = button;
        // Clicks go to this controller's native object and reach loginItemButtonClicked through
        // the selector below.
        this.loginItemButton.setTarget(this.id());
        this.loginItemButton.setAction(Foundation.selector("loginItemButtonClicked:"));
        // The checkbox opens showing the stored preference, not the current registry state.
        this.loginItemButton.setState(preferences.getBoolean("loginitem.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void loginItemButtonClicked(NSButton sender) {
        preferences.setProperty("loginitem.enable", sender.state() == NSCell.NSOnState);
        // The login item is identified by the bundle identifier and application name stored in
        // preferences.
        final Application application = new Application(preferences.getProperty("bundle.identifier"), preferences.getProperty("application.name"));
        final ApplicationLoginRegistry registry = ApplicationLoginRegistryFactory.get();
        // The preference is saved before the registry call, so it keeps the new state even if the
        // call does not take effect.
        if(sender.state() == NSCell.NSOnState) {
            registry.register(application);
        }
        else {
            registry.unregister(application);
        }
    }
}
