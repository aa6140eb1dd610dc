/*
 * Supplies licenses for registration checks from the subscription receipt. Listing puts a
 * Subscription first, followed by whatever MountainduckLicenseFactory opens. Opening a single file
 * ignores the file and also yields a Subscription. The unregistered state is a shared license that
 * never verifies.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.aquaticprime.ReceiptFactory;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionFactory extends ReceiptFactory {

    public List<License> open() throws AccessDeniedException {
        // Copied into an ArrayList because the singleton list is immutable, and addAll on it would
        // throw.
        final List<License> keys = new ArrayList<>(Collections.singletonList(new Subscription()));
        keys.addAll(new MountainduckLicenseFactory().open());
        return keys;
    }

    protected License open(final Local file) {
        return new Subscription();
    }

    protected License unregistered() {
        // One shared instance; its verify always reports a MissingSubscriptionException to the
        // callback and returns false.
        return EMPTY_LICENSE;
    }

    private static final License EMPTY_LICENSE = new License() {
        @Override
        public boolean verify(final LicenseVerifierCallback callback) {
            callback.failure(new MissingSubscriptionException());
            return false;
        }

        @Override
        public String getValue(final String property) {
            return null;
        }

        @Override
        public String getEntitlement() {
            return LocaleFactory.localizedString("No valid subscription", "Registration");
        }

        @Override
        public boolean isReceipt() {
            return true;
        }
    };
}
