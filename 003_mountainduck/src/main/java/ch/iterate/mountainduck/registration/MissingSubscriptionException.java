/*
 * Invalid license error asking for a subscription, sharing the Missing Registration title with the
 * other registration errors and localized from the Registration table.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;

public final class MissingSubscriptionException extends InvalidLicenseException {
    public MissingSubscriptionException() {
        super(
                LocaleFactory.localizedString("Missing Registration", "Registration"),
                LocaleFactory.localizedString("Purchase subscription for unlimited updates and support", "Registration")
        );
    }
}
