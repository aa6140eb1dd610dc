/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the terminal application with an SSH command for the bookmark, by a script run through the host's scripting.
 */
public class ApplescriptTerminalService implements TerminalService {
    private static final Logger log = LogManager.getLogger(ApplescriptTerminalService.class.getName());

    @Override
    public void open(final Host bookmark, final Path workdir) throws BackgroundException {
        final String username = null == bookmark.getCredentials() ? null : bookmark.getCredentials().getUsername();
        final String command = String.format("ssh -t %s%s -p %d \"cd '%s' && exec \\$SHELL\"",
                StringUtils.isBlank(username) ? StringUtils.EMPTY : username + "@", bookmark.getHostname(), bookmark.getPort(),
                workdir.getAbsolute());
        log.info("Open terminal with {}", command);
        NSAppleScript.createWithSource(String.format("tell application \"Terminal\"\nactivate\ndo script \"%s\"\nend tell",
                StringUtils.replaceEach(command, new String[]{"\\", "\""}, new String[]{"\\\\", "\\\""}))).executeAndReturnError(null);
    }
}
