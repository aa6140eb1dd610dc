/*
 * Invalid license error raised when no usable registration key exists, carrying the localized
 * Missing Registration title and a purchase prompt.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;

public class MissingLicenseException extends InvalidLicenseException {
    public MissingLicenseException() {
        super(
                LocaleFactory.localizedString("Missing Registration", "Registration"),
                LocaleFactory.localizedString("No valid registration key found. Please purchase a license.", "Registration")
        );
    }
}
