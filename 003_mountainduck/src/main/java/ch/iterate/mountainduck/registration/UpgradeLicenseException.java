/*
 * An invalid-license error whose title is the localized Upgrade string. Its message is formatted
 * with MessageFormat, which fills {0} with the application name and {1} with the version, both
 * read from preferences.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.text.MessageFormat;

public class UpgradeLicenseException extends InvalidLicenseException {

    public UpgradeLicenseException() {
        super(LocaleFactory.localizedString("Upgrade", "Registration"),
            MessageFormat.format(LocaleFactory.localizedString("Your registered license key is not valid for {0} {1}.", "Registration"),
                PreferencesFactory.get().getProperty("application.name"),
                PreferencesFactory.get().getProperty("application.version"))
        );
    }
}
