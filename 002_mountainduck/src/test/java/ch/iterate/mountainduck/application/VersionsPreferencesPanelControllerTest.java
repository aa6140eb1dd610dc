/*
 * Tests the Versions panel. Versioning is turned on and Overwrite is picked for upload conflicts.
 * A new bookmark's host preferences must then return both values, and a window opened again must
 * show them.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class VersionsPreferencesPanelControllerTest {

    private final String home = System.getProperty("user.home");

    /**
     * Clears user.defaults and puts back user.home, so the next test does not use this test's
     * settings.
     */
    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * A person turns versioning on and picks Overwrite for upload conflicts: the upload filters of a bookmark read
     * both, and the window opened again shows them.
     */
    @Test
    void testVersioningAndConflictAction(@TempDir final Path folder) throws Exception {
        PreferencesWindow.settings(folder);
        final PreferencesController window = PreferencesWindow.open();
        final NSView panel = PreferencesWindow.select(window, "versions");
        final NSButton versioning = PreferencesWindow.control(panel, "versioningCheckboxClicked:");
        final NSPopUpButton conflict = PreferencesWindow.control(panel, "syncConflictPopupClicked:");
        assertEquals(NSCell.NSOffState, versioning.state());
        assertEquals("Rename existing", conflict.titleOfSelectedItem());
        // The conflict pop-up offers exactly two actions.
        assertEquals(2, conflict.numberOfItems().intValue());

        // The box starts off, so one click turns versioning on.
        versioning.performClick(null);
        conflict.selectItemWithTitle("Overwrite");
        conflict.performClick(null);
        // A new bookmark with no settings of its own shows what its host preferences return for
        // values set only in the panel.
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(folder.toString());
        assertTrue(HostPreferencesFactory.get(bookmark).getBoolean("versioning.enable"));
        // forName turns the stored action name back into the enum value.
        assertEquals(TransferAction.overwrite, TransferAction.forName(HostPreferencesFactory.get(bookmark).getProperty("fs.sync.upload.conflict.file.action")));

        window.close();
        final NSView reopened = PreferencesWindow.select(PreferencesWindow.open(), "versions");
        // The reopened panel is a new view, so its states come from the saved preferences and are
        // not carried over.
        assertNotSame(panel, reopened);
        assertEquals(NSCell.NSOnState, PreferencesWindow.<NSButton>control(reopened, "versioningCheckboxClicked:").state());
        assertEquals("Overwrite", PreferencesWindow.<NSPopUpButton>control(reopened, "syncConflictPopupClicked:").titleOfSelectedItem());
    }
}
