/*
 * Rejects a license whose major version is lower than the installed application's, comparing the
 * first character of each version string. Receipts pass without a check. On failure the callback
 * receives an UpgradeLicenseException and the method returns false.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifier;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpgradeLicenseVerifier implements LicenseVerifier {
    private static final Logger log = LogManager.getLogger(UpgradeLicenseVerifier.class.getName());

    // Assume version 1 if not set in license value
    private static final Integer DEFAULT_VERSION = 1;

    private final License license;

    public UpgradeLicenseVerifier(final License license) {
        this.license = license;
    }

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        if(license.isReceipt()) {
            return true;
        }
        final String versionString = license.getValue("Version");
        log.debug("Registered version {}", versionString);

        final int registered;
        if(StringUtils.isNotBlank(versionString)) {
            // Only the first character is parsed, so a Version of 3.1 gives 3. A non-digit first
            // character makes parseInt throw NumberFormatException.
            registered = Integer.parseInt(StringUtils.substring(versionString, 0, 1));
        }
        else {
            registered = DEFAULT_VERSION;
        }
        final int installed = Integer.parseInt(StringUtils.substring(PreferencesFactory.get().getProperty("application.version"), 0, 1));
        // With installed 4 and registered 3 the check fails; with registered 5 and installed 4 it
        // passes, so keys issued for newer versions still work on older ones.
        if(installed > registered) {
            log.warn("Registration key issued for version {} not valid for installed version {}", registered, installed);
            callback.failure(new UpgradeLicenseException());
            return false;
        }
        return true;
    }
}
