/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.foundation.NSURL;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens URLs in the default browser through the workspace (NSWorkspace). Headless on this machine: the workspace keeps
 * what it opened.
 */
public class WorkspaceBrowserLauncher implements BrowserLauncher {
    private static final Logger log = LogManager.getLogger(WorkspaceBrowserLauncher.class.getName());

    @Override
    public boolean open(final String url) {
        if(StringUtils.isBlank(url)) {
            return false;
        }
        log.info("Open URL {}", url);
        return NSWorkspace.sharedWorkspace().openURL(NSURL.URLWithString(url));
    }
}
