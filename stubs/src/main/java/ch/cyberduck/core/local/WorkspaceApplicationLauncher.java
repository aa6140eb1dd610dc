/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.Local;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens files in the desktop workspace (NSWorkspace). Headless on this machine: the workspace keeps what it opened and
 * succeeds for an existing file.
 */
public class WorkspaceApplicationLauncher implements ApplicationLauncher {
    private static final Logger log = LogManager.getLogger(WorkspaceApplicationLauncher.class.getName());

    @Override
    public boolean open(final Local file) {
        if(!file.exists()) {
            log.warn("Cannot open missing file {}", file);
            return false;
        }
        log.info("Open file {}", file);
        return NSWorkspace.sharedWorkspace().openFile(file.getAbsolute());
    }
}
