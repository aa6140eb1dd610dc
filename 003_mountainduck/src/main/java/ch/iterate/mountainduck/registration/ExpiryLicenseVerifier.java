/*
 * Verifier that rejects a license whose Expiry value names a date before today, reporting an
 * ExpiredLicenseException to the callback.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifier;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpiryLicenseVerifier implements LicenseVerifier {
    private static final Logger log = LogManager.getLogger(ExpiryLicenseVerifier.class.getName());

    private final License license;

    public ExpiryLicenseVerifier(final License license) {
        this.license = license;
    }

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        // A missing or blank Expiry passes, as does a value that fails to parse, which is only
        // logged.
        final String expiryString = license.getValue("Expiry");
        if(StringUtils.isNotBlank(expiryString)) {
            try {
                log.info("Validate expiry on {}", expiryString);
                // The value must carry both date and time to match ISO_LOCAL_DATE_TIME. Only the
                // date part is kept, so a key expiring today is still accepted.
                final LocalDate expiry = LocalDate.parse(expiryString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                if(expiry.isBefore(LocalDate.now())) {
                    log.warn("Registration key expired on {}", expiryString);
                    callback.failure(new ExpiredLicenseException());
                    return false;
                }
            }
            catch(DateTimeParseException e) {
                log.warn("Failure parsing expiry date {}. {}", expiryString, e.getMessage());
            }
        }
        return true;
    }
}
