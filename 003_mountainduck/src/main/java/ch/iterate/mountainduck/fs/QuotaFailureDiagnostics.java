/*
 * Classifies a background failure as a quota problem when a QuotaException appears anywhere in its
 * cause chain, and as an application failure otherwise.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.QuotaException;
import ch.cyberduck.core.threading.FailureDiagnostics;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuotaFailureDiagnostics implements FailureDiagnostics<BackgroundException> {
    private static final Logger log = LogManager.getLogger(QuotaFailureDiagnostics.class);

    @Override
    public Type determine(final BackgroundException failure) {
        log.debug("Determine cause for failure {}", failure.toString());
        // getThrowableList lists the failure itself first, then each nested cause, so a
        // QuotaException wrapped at any depth is found and returns at once.
        for(Throwable cause : ExceptionUtils.getThrowableList(failure)) {
            if(cause instanceof QuotaException) {
                return Type.quota;
            }
        }
        return Type.application;
    }
}
