/*
 * Binds the versioning checkbox and the upload conflict popup of the versions preferences panel to
 * preference keys. It uses the same pattern as the sync panel: each setter fills its control from
 * Preferences and points the control at a handler that writes the change back.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferAction;

import org.rococoa.Foundation;

public class VersionsPreferencesPanelController extends BundleController {

    private final Preferences preferences
            = PreferencesFactory.get();

    private NSView panelVersions;

    private NSButton versioningCheckbox;

    public void setVersioningCheckbox(NSButton versioningCheckbox) {
        this.versioningCheckbox = versioningCheckbox;
        this.versioningCheckbox.setTarget(this.id());
        this.versioningCheckbox.setAction(Foundation.selector("versioningCheckboxClicked:"));
        // Checkbox state mirrors the boolean "versioning.enable".
        this.versioningCheckbox.setState(preferences.getBoolean("versioning.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void versioningCheckboxClicked(NSButton sender) {
        boolean enabled = sender.state() == NSCell.NSOnState;
        preferences.setProperty("versioning.enable", enabled);
    }

    private NSPopUpButton syncConflictPopup;

    public void setSyncConflictPopup(NSPopUpButton syncConflictPopup) {
        this.syncConflictPopup = syncConflictPopup;
        this.syncConflictPopup.removeAllItems();
        // The options come from "fs.sync.conflict.action.options", but the selection is stored
        // under "fs.sync.upload.conflict.file.action". Each option name is resolved with
        // TransferAction.forName to get its title, and the action's name is kept so the handler
        // can store it. Unlike the sync panel's popups, this one stays enabled even with a single
        // option.
        for(String option : preferences.getList("fs.sync.conflict.action.options")) {
            final TransferAction action = TransferAction.forName(option);
            this.syncConflictPopup.addItemWithTitle(action.getTitle());
            this.syncConflictPopup.lastItem().setRepresentedObject(action.name());
        }
        this.syncConflictPopup.setTarget(this.id());
        this.syncConflictPopup.setAction(Foundation.selector("syncConflictPopupClicked:"));
        this.syncConflictPopup.selectItemAtIndex(this.syncConflictPopup.indexOfItemWithRepresentedObject(
                preferences.getProperty("fs.sync.upload.conflict.file.action"))
        );
    }

    public void syncConflictPopupClicked(NSPopUpButton sender) {
        // Stores the action name held by the selected item, not its display title.
        preferences.setProperty("fs.sync.upload.conflict.file.action", sender.selectedItem().representedObject());
    }

    public void setPanelVersions(NSView panelVersions) {
        this.panelVersions = panelVersions;
    }

    public NSView getPanel() {
        return this.panelVersions;
    }

    @Override
    protected String getBundleName() {
        return "Versions";
    }
}
