/*
 * License factory that never reads a key file. Opening any file and the unregistered case both
 * yield one shared license that passes verification and counts as a receipt.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;

public class DisabledLicenseFactory extends LicenseFactory {
    @Override
    protected License open(final Local file) {
        return DISABLED_LICENSE;
    }

    @Override
    protected License unregistered() {
        return DISABLED_LICENSE;
    }

    private static final License DISABLED_LICENSE = new License() {

        @Override
        public boolean verify(final LicenseVerifierCallback callback) {
            // Verified successfully
            return true;
        }

        @Override
        public String getValue(final String property) {
            if("Version".equals(property)) {
                // Reports the first character of the application.version preference as the
                // version; StringUtils.substring gives null if that preference is unset. Every
                // other property is null, so lookups such as Transaction find nothing.
                return StringUtils.substring(PreferencesFactory.get().getProperty("application.version"), 0, 1);
            }
            return null;
        }

        @Override
        public String getEntitlement() {
            return StringUtils.EMPTY;
        }

        @Override
        public boolean isReceipt() {
            return true;
        }
    };
}
