/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the terminal application with an SSH command for the bookmark. Headless on this machine: the command is
 * logged.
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
    }
}
