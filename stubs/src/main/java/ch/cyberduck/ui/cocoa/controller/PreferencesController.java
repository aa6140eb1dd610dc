/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The preferences window with the host's own panels (from the Preferences nib) in its toolbar. It answers the
 * debug log actions that its panels send up the responder chain.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.ToolbarWindowController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.local.RevealServiceFactory;
import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.rococoa.Foundation;

public class PreferencesController extends ToolbarWindowController {

    private NSView panelGeneral;
    private NSView panelConnection;

    /**
     * Only these two toolbar items exist here, unlike the host's preferences window, which also
     * has other panels such as Browser, Transfers and Bandwidth.
     */
    public enum PreferencesToolbarItem {
        general {
            @Override
            public String label() {
                return LocaleFactory.localizedString("General", "Preferences");
            }
        },
        connection {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Connection", "Preferences");
            }
        };

        public abstract String label();

        public String image() {
            return String.format("preferences-%s.pdf", this.name());
        }
    }

    public static class PreferencesLabel extends ToolbarWindowController.Label {
        public PreferencesLabel(final PreferencesToolbarItem item) {
            super(item.name(), item.label(), item.image());
        }
    }

    @Override
    protected String getBundleName() {
        return "Preferences";
    }

    public void setPanelGeneral(final NSView panel) {
        this.panelGeneral = panel;
    }

    public void setPanelConnection(final NSView panel) {
        this.panelConnection = panel;
    }

    /**
     * The host's panels in toolbar order
     */
    @Override
    protected Map<Label, NSView> getPanels() {
        final Map<Label, NSView> panels = new LinkedHashMap<>();
        panels.put(new PreferencesLabel(PreferencesToolbarItem.general), panelGeneral);
        panels.put(new PreferencesLabel(PreferencesToolbarItem.connection), panelConnection);
        return panels;
    }

    /**
     * Pop-up choosing the size of bookmark icons; a person's choice sends bookmarkSizePopupClicked:
     */
    public void setBookmarkSizePopup(final NSPopUpButton button) {
        button.setTarget(this.id());
        button.setAction(Foundation.selector("bookmarkSizePopupClicked:"));
    }

    /**
     * Debug Log ticked or not: the root logger logs at DEBUG, else ERROR
     */
    public void logCheckboxClicked(final NSButton sender) {
        PreferencesFactory.get().setLogging(NSCell.NSOnState == sender.state() ? Level.DEBUG.toString() : Level.ERROR.toString());
    }

    /**
     * Reveal the log file of the application in the log folder
     */
    public void logShowButtonClicked(final NSButton sender) {
        RevealServiceFactory.get().reveal(LocalFactory.get(LogDirectoryFinderFactory.get().find().getAbsolute(), String.format("%s.log",
                StringUtils.replaceChars(StringUtils.lowerCase(PreferencesFactory.get().getProperty("application.name")), " ", ""))));
    }
}
