/*
 * Classifies a synchronization failure with the default diagnostics, then turns network, quota,
 * login and cancel failures into a cancel result, logged as a signal to pause synchronization;
 * every other kind becomes an application failure.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncQueuePauseDiagnostics implements FailureDiagnostics<BackgroundException> {
    private static final Logger log = LogManager.getLogger(SyncQueuePauseDiagnostics.class.getName());

    @Override
    public Type determine(final BackgroundException failure) {
        // A fresh default diagnostics object is made on each call, so no state carries over
        // between failures.
        switch(new DefaultFailureDiagnostics().determine(failure)) {
            case network:
            case quota:
            case login:
            case cancel:
                if(log.isWarnEnabled()) {
                    log.warn(String.format("Return cancel status to signal pausing synchronization for failure %s",
                            failure));
                }
                return Type.cancel;
            default:
                return Type.application;
        }
    }
}
