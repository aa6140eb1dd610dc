/*
 * Backs the Advanced preferences panel. Each setter receives a control from the loaded view,
 * points its target and action at this controller, and seeds the control's state from preferences
 * or from the root logger level. The matching clicked method later writes the new state back.
 * Checkboxes toggle buffering, locking and debug logging. The path control chooses a mount
 * directory and keeps it only if it is writable. The log button writes diagnostic dumps on a
 * background thread and then reveals the log file.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSOpenPanel;
import ch.cyberduck.binding.application.NSPathControl;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.local.RevealServiceFactory;
import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.sparkle.Sandbox;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.iterate.mountainduck.service.ErrorsMetadataDumpService;
import ch.iterate.mountainduck.service.JmxThreadDumpService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.rococoa.Foundation;

/**
 * Also acts as delegate of the mount path control, so it can set up the open panel that control
 * shows.
 */
public class AdvancedPreferencesPanelController extends PreferencesController implements NSPathControl.Delegate {
    private static final Logger log = Logger.getLogger(AdvancedPreferencesPanelController.class.getName());

    /**
     * Shared store that the setters read to seed controls and the click handlers write back to.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    @Override
    protected String getBundleName() {
        return "Advanced";
    }

    @Override
    public void awakeFromNib() {
    }

    protected NSView panelAdvanced; // IBOutlet

    @Override
    public NSView getPanel() {
        return panelAdvanced;
    }

    private NSButton enableCacheCheckbox;

    public void setEnableCacheCheckbox(NSButton b) {
        this.enableCacheCheckbox = b;
        this.enableCacheCheckbox.setTarget(this.id());
        this.enableCacheCheckbox.setAction(Foundation.selector("enableCacheCheckboxClicked:"));
        // Checked only when "fs.buffer.enable" is true; the click handler stores true only for the
        // on state, so a mixed state is saved as false.
        this.enableCacheCheckbox.setState(preferences.getBoolean("fs.buffer.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void enableCacheCheckboxClicked(final NSButton sender) {
        preferences.setProperty("fs.buffer.enable", sender.state() == NSCell.NSOnState);
    }

    private NSButton logCheckbox;

    public void setLogCheckbox(NSButton b) {
        this.logCheckbox = b;
        this.logCheckbox.setTarget(this.id());
        this.logCheckbox.setAction(Foundation.selector("logCheckboxClicked:"));
        // Checked only when the root logger level is exactly DEBUG; a level such as INFO or WARN
        // shows the box unchecked.
        this.logCheckbox.setState(Level.DEBUG.equals(Logger.getRootLogger().getLevel()) ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void logCheckboxClicked(final NSButton sender) {
        // On selects DEBUG; off, and any other state through the default branch, selects ERROR, so
        // unchecking never restores an earlier level such as INFO.
        switch(sender.state()) {
            case NSCell.NSOnState:
                preferences.setLogging(Level.DEBUG.toString());
                break;
            case NSCell.NSOffState:
            default:
                preferences.setLogging(Level.ERROR.toString());
                break;
        }
    }

    private NSButton logShowButton;

    public void setLogShowButton(NSButton b) {
        this.logShowButton = b;
        this.logShowButton.setTitle(LocaleFactory.localizedString("Show in Finder", "Localizable"));
        this.logShowButton.setTarget(this.id());
        this.logShowButton.setAction(Foundation.selector("logShowButtonClicked:"));
    }

    public void logShowButtonClicked(final NSButton sender) {
        // Disabled so repeated clicks cannot start overlapping dumps; the finally block re-enables
        // it even when a dump or the reveal throws.
        sender.setEnabled(false);
        // A fresh single-thread executor per click keeps the dump work off the main thread, so the
        // UI does not block.
        Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Write thread dump and error metadata before revealing the log
                    new JmxThreadDumpService().dump();
                    new ErrorsMetadataDumpService().dump();
                    // The log name is the lowercased application name with spaces removed plus
                    // ".log", e.g. "Mountain Duck" gives "mountainduck.log" inside the log
                    // directory.
                    final Local file = LocalFactory.get(LogDirectoryFinderFactory.get().find().getAbsolute(),
                            String.format("%s.log", StringUtils.replaceChars(StringUtils.lowerCase(preferences.getProperty("application.name")), " ", ""))
                    );
                    // A failed reveal is only logged; the user gets no message.
                    if(!RevealServiceFactory.get().reveal(file)) {
                        log.warn(String.format("Failure reveal log file %s", file));
                    }
                }
                finally {
                    // The button is a UI object, so re-enabling it is handed back to the main
                    // thread as a main action instead of being done on the worker thread.
                    invoke(new DefaultMainAction() {
                        @Override
                        public void run() {
                            sender.setEnabled(true);
                        }
                    });
                }
                return null;
            }
        });
    }

    private NSButton lockingButton;

    /**
     * @param b Checkbox
     */
    public void setLockingButton(NSButton b) {
        this.lockingButton = b;
        this.lockingButton.setTarget(this.id());
        this.lockingButton.setAction(Foundation.selector("lockingButtonClicked:"));
        this.lockingButton.setState(preferences.getBoolean("fs.lock.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void lockingButtonClicked(final NSButton sender) {
        preferences.setProperty("fs.lock.enable", sender.state() == NSCell.NSOnState);
    }

    private NSPathControl mountLocationPathControl;

    public void setMountLocationPathControl(NSPathControl c) {
        this.mountLocationPathControl = c;
        // In a sandbox the control is disabled, so the user cannot change the mount directory.
        this.mountLocationPathControl.setEnabled(!Sandbox.get().isSandboxed());
        this.mountLocationPathControl.setURL(NSURL.fileURLWithPath(preferences.getProperty("mount.directory")));
        this.mountLocationPathControl.setTarget(this.id());
        this.mountLocationPathControl.setAction(Foundation.selector("mountLocationPathControlClicked:"));
        // Registering as delegate is what causes pathControl_willDisplayOpenPanel to run before
        // the chooser opens.
        this.mountLocationPathControl.setDelegate(this.id());
    }

    public void mountLocationPathControlClicked(final NSPathControl sender) {
        final Local selected = LocalFactory.get(sender.URL().path());
        // Path and bookmark are saved together only for a writable selection; otherwise nothing is
        // stored and the control is reset to the default mount directory, not to the previous
        // choice.
        if(selected.attributes().getPermission().isWritable()) {
            preferences.setProperty("mount.directory", selected.getAbsolute());
            preferences.setProperty("mount.directory.bookmark", selected.getBookmark());
        }
        else {
            // Reset to default.
            mountLocationPathControl.setURL(NSURL.fileURLWithPath(preferences.getDefault("mount.directory")));
        }
    }

    @Override
    public void pathControl_willDisplayOpenPanel(final NSPathControl pathControl, final NSOpenPanel openPanel) {
        openPanel.setAllowsMultipleSelection(false);
        openPanel.setCanChooseDirectories(true);
        openPanel.setCanChooseFiles(false);
        openPanel.setShowsHiddenFiles(true);
        // The chooser always opens at the default mount directory, even when a different one is
        // currently set.
        openPanel.setDirectoryURL(NSURL.fileURLWithPath(preferences.getDefault("mount.directory")));
        openPanel.setPrompt(LocaleFactory.localizedString("Choose"));
    }

    public void setPanelAdvanced(NSView panelAdvanced) {
        this.panelAdvanced = panelAdvanced;
    }
}
