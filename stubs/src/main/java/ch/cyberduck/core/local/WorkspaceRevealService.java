/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.Local;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows files in the file manager: the workspace selects the file in a file browser window (a folder not selected is
 * shown opened). Headless on this machine: the workspace keeps what it showed and succeeds for an existing file.
 */
public class WorkspaceRevealService implements RevealService {
    private static final Logger log = LogManager.getLogger(WorkspaceRevealService.class.getName());

    @Override
    public boolean reveal(final Local file) {
        return this.reveal(file, true);
    }

    @Override
    public boolean reveal(final Local file, final boolean select) {
        if(!file.exists()) {
            log.warn("Cannot reveal missing file {}", file);
            return false;
        }
        log.info("Reveal {} (select {})", file, select);
        if(select || !file.isDirectory()) {
            return NSWorkspace.sharedWorkspace().selectFile(file.getAbsolute(), null);
        }
        return NSWorkspace.sharedWorkspace().selectFile(null, file.getAbsolute());
    }
}
