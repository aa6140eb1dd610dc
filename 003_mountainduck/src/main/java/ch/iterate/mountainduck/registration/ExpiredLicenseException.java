/*
 * Invalid license error for a trial whose expiry has passed, with a localized title and message
 * from the Registration table.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;

public class ExpiredLicenseException extends InvalidLicenseException {
    public ExpiredLicenseException() {
        super(
                LocaleFactory.localizedString("Missing Registration", "Registration"),
                LocaleFactory.localizedString("Your trial expired. Please purchase a license.", "Registration")
        );
    }
}
