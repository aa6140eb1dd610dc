/*
 * License backed by an in-app subscription receipt rather than a key file. Verification queries
 * native Objective-C classes through Rococoa, and an active subscription product passes. Otherwise
 * the original app download date grants a 365-day grace period. After that period, or when no
 * download date exists, the callback receives a MissingSubscriptionException. The license exposes
 * no property values and reports itself as a receipt.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.binding.foundation.NSDate;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifier;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public class Subscription implements License {

    /**
     * The verifier holds no state, so each verify call queries the native entitlements afresh.
     */
    private final LicenseVerifier transaction
            = new SubscriptionEntitlementsVerifier();

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        return transaction.verify(callback);
    }

    @Override
    public String getValue(final String property) {
        // A subscription provides no properties, so every lookup yields null.
        return null;
    }

    @Override
    public String getEntitlement() {
        return LocaleFactory.localizedString("Subscription", "Registration");
    }

    @Override
    public boolean isReceipt() {
        return true;
    }

    public static final class SubscriptionEntitlementsVerifier implements LicenseVerifier {
        private static final Logger log = LogManager.getLogger(SubscriptionEntitlementsVerifier.class.getName());

        @Override
        public boolean verify(final LicenseVerifierCallback callback) {
            final SubscriptionEntitlements.TransactionProxy entitlements = SubscriptionEntitlements.get();
            // Any non-null product ID counts as subscribed; the purchase and expiration dates are
            // only logged, not compared with the current time.
            if(entitlements.productID() != null) {
                log.info("Subscription ({}) found with purchase date {} expiring on {}", entitlements.productID(), entitlements.purchaseDate(), entitlements.expirationDate());
                return true;
            }
            final ApplicationEntitlements.AppTransactionProxy app = ApplicationEntitlements.get();
            final NSDate originalPurchaseDate = app.originalPurchaseDate();
            if(null == originalPurchaseDate) {
                log.warn("No application download date set");
                // No purchase transaction
                callback.failure(new MissingSubscriptionException());
                return false;
            }
            // Grace period of one year after the original download
            if(Instant.ofEpochMilli((long) originalPurchaseDate.timeIntervalSince1970() * 1000)
                    .isBefore(
                            Instant.now().minus(365, ChronoUnit.DAYS))) {
                // Grace period expired
                log.warn("Grace period expired with application download date set to {} for version {}", originalPurchaseDate, app.originalAppVersion());
                callback.failure(new MissingSubscriptionException());
                return false;
            }
            // Reached when the download date, truncated to whole seconds by the long cast, is not
            // before now minus 365 days; a download 100 days ago passes here, while one 400 days
            // ago fails above.
            log.warn("Grace period with application download date set to {}", originalPurchaseDate);
            return true;
        }

        public abstract static class SubscriptionEntitlements extends NSObject {
            /**
             * Rococoa binds this to the Objective-C class named SubscriptionEntitlements when this
             * class is initialized, and get() invokes that class's get method.
             */
            private static final _Class CLASS = Rococoa.createClass("SubscriptionEntitlements", _Class.class);

            public static TransactionProxy get() {
                return CLASS.get();
            }

            public interface _Class extends ObjCClass {
                TransactionProxy get();
            }

            /**
             * Each abstract method is forwarded to the Objective-C method of the same name on the
             * returned object.
             */
            public static abstract class TransactionProxy extends NSObject {
                public abstract String productID();

                public abstract NSDate purchaseDate();

                public abstract NSDate expirationDate();
            }
        }

        public abstract static class ApplicationEntitlements extends NSObject {
            /**
             * Uses the same binding pattern for the class named ApplicationEntitlements, which
             * supplies the download transaction used for the grace period.
             */
            private static final _Class CLASS = Rococoa.createClass("ApplicationEntitlements", _Class.class);

            public static AppTransactionProxy get() {
                return CLASS.get();
            }

            public interface _Class extends ObjCClass {
                AppTransactionProxy get();
            }

            public static abstract class AppTransactionProxy extends NSObject {
                public abstract String appTransactionID();

                /**
                 * A null value here makes verify fail.
                 */
                public abstract NSDate originalPurchaseDate();

                public abstract String originalAppVersion();
            }
        }
    }
}
