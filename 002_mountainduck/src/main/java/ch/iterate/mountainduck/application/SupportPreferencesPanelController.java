/*
 * Supplies the Support preferences panel from the "Support" bundle, wiring a debug log checkbox, a
 * button to show the log and a bug report button as the nib sets each outlet. The checkbox starts
 * on only when the root logger of the active Log4j configuration is at DEBUG. The bug report
 * button opens the website.bug address with the application version filled in.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.text.MessageFormat;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.rococoa.Foundation;

public class SupportPreferencesPanelController extends BundleController {

    private NSView panelSupport;
    private NSButton logCheckbox;
    private NSButton logShowButton;
    private NSButton contactButton;

    public SupportPreferencesPanelController() {
    }

    @Override
    protected String getBundleName() {
        return "Support";
    }

    public void setPanelSupport(NSView panelSupport) {
        this.panelSupport = panelSupport;
    }

    public void setLogCheckbox(NSButton b) {
        logCheckbox = b;
        logCheckbox.setAction(Foundation.selector("logCheckboxClicked:"));
        // rootLogger in config
        logCheckbox.setState(Level.DEBUG.equals(LoggerContext.getContext(false).getConfiguration().getRootLogger().getLevel()) ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void setLogShowButton(NSButton s) {
        logShowButton = s;
        logShowButton.setTitle(LocaleFactory.localizedString("Show in Finder", "Localizable"));
        logShowButton.setAction(Foundation.selector("logShowButtonClicked:"));
    }

    public void setContactButton(NSButton b) {
        contactButton = b;
        // The target is this controller, so contactButtonClicked below receives the click.
        contactButton.setTarget(this.id());
        contactButton.setTitle(LocaleFactory.localizedString("Report a Bug", "Support"));
        contactButton.setAction(Foundation.selector("contactButtonClicked:"));
        // rootLogger in config
        contactButton.setState(Level.DEBUG.equals(LoggerContext.getContext(false).getConfiguration().getRootLogger().getLevel()) ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void contactButtonClicked(final NSButton sender) {
        // The website.bug preference is a MessageFormat pattern and the application version is
        // argument {0}, so the pattern decides where the version appears; the browser launcher
        // opens the result.
        BrowserLauncherFactory.get().open(MessageFormat.format(PreferencesFactory.get().getProperty("website.bug"),
                PreferencesFactory.get().getProperty("application.version")));
    }

    /**
     * Returns the panelSupport outlet, which stays null until the bundle has loaded.
     */
    public NSView getPanel() {
        return panelSupport;
    }
}
