/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.LocaleFactory;

/**
 * What to do with a file that exists at the target
 */
public enum TransferAction {
    /**
     * Ask the user
     */
    callback("Prompt"),
    /**
     * Replace the existing file
     */
    overwrite("Overwrite"),
    /**
     * Continue a partial transfer
     */
    resume("Resume"),
    /**
     * Transfer to a new name
     */
    rename("Rename"),
    /**
     * Rename the existing file before the transfer
     */
    renameexisting("Rename existing"),
    /**
     * Leave the existing file
     */
    skip("Skip"),
    /**
     * Transfer only when the files differ
     */
    comparison("Compare"),
    /**
     * Stop
     */
    cancel("Cancel");

    private final String title;

    TransferAction(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return LocaleFactory.localizedString(title, "Localizable");
    }

    /**
     * @return Action with the name or null when none has it
     */
    public static TransferAction forName(final String name) {
        for(TransferAction action : values()) {
            if(action.name().equals(name)) {
                return action;
            }
        }
        return null;
    }
}
