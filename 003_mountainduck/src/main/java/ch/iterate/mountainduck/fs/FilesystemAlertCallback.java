/*
 * Routes each transfer failure by the category DefaultFailureDiagnostics assigns to it. For login
 * and cancel failures that have no cause, the bookmark is disconnected through the
 * ConnectCallback, and nothing is forwarded. All other failures are forwarded to the notification
 * callback once per bookmark and failure, using a BackgroundExceptionCache that remembers what has
 * already been reported. Every failure is first written to the audit.fs logger.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.iterate.mountainduck.exception.BackgroundExceptionCache;
import ch.iterate.mountainduck.exception.ExceptionCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forwards alerts to downstream listener depending on failure. Does not continue with transfers in case of
 * authentication failure until the session is reconnected externally.
 */
public class FilesystemAlertCallback implements AlertCallback {
    private static final Logger log = LogManager.getLogger(FilesystemAlertCallback.class.getName());
    private static final Logger audit = LogManager.getLogger("audit.fs");

    private final FailureDiagnostics<BackgroundException> diagnostics = new DefaultFailureDiagnostics();
    /**
     * Lives as long as this callback instance, so a failure already reported for a bookmark stays
     * suppressed for the instance's lifetime.
     */
    private final ExceptionCache<BackgroundException> failures = new BackgroundExceptionCache();

    private final AlertCallback notification;
    private final ConnectCallback connect;

    /**
     * @param notification Forward error to listener
     * @param connect      Disconnect on login failure or cancel
     */
    public FilesystemAlertCallback(final AlertCallback notification, final ConnectCallback connect) {
        this.notification = notification;
        this.connect = connect;
    }

    @Override
    public boolean alert(final Host bookmark, final BackgroundException failure) {
        // Logged before classification, so repeated and login failures still leave an audit trace
        // even when no alert is raised.
        audit.warn("Handle failure {}", failure.toString());
        switch(diagnostics.determine(failure)) {
            case login:
            case cancel:
                // A login or cancel failure that has a cause does not disconnect, and it is not
                // forwarded either.
                if(null == failure.getCause()) {
                    log.warn("Disconnect bookmark {} for failure {}", bookmark, failure);
                    connect.disconnect(bookmark);
                }
                break;
            default:
                // Omit repeating error already reported
                if(!failures.contains(bookmark, failure)) {
                    failures.add(bookmark, failure);
                    notification.alert(bookmark, failure);
                    log.warn("Raise error for failure {}", failure.toString());
                }
                break;
        }
        // Always false, whatever category was chosen.
        return false;
    }
}
