/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.logging;

import ch.cyberduck.core.TranscriptListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Protocol transcript into the system log; on this machine the "transcript" logger at info level
 */
public class UnifiedSystemLogTranscriptListener implements TranscriptListener {
    private static final Logger log = LogManager.getLogger("transcript");

    @Override
    public void log(final Type request, final String message) {
        log.info("{} {}", request == Type.request ? ">" : "<", message);
    }
}
