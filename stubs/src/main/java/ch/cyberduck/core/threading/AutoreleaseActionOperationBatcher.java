/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Releases the autorelease pool of the host after a number of operations. The headless host keeps
 * no pool, so this only counts the operations.
 */
public class AutoreleaseActionOperationBatcher implements ActionOperationBatcher {
    private static final Logger log = LogManager.getLogger(AutoreleaseActionOperationBatcher.class.getName());

    /**
     * Number of operations to batch before releasing
     */
    private final int size;
    private int operations;

    public AutoreleaseActionOperationBatcher(final int size) {
        this.size = size;
    }

    @Override
    public synchronized void operate() {
        if(++operations >= size) {
            log.trace("Release after {} operations", operations);
            operations = 0;
        }
    }
}
