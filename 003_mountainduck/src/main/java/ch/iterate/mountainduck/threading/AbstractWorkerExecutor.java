/*
 * Abstract base for worker executors whose default shutdown does nothing but log the executor at
 * debug level.
 */
package ch.iterate.mountainduck.threading;

import org.apache.log4j.Logger;

public abstract class AbstractWorkerExecutor implements WorkerExecutor {

    private static final Logger log = Logger.getLogger(AbstractWorkerExecutor.class.getName());

    @Override
    public void shutdown() {
        // Checking the level first skips formatting the message when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug(String.format("Shutdown executor %s", this));
        }
    }
}
