/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

/**
 * A registration
 */
public interface License extends LicenseVerifier {

    /**
     * Verify without telling anyone why it failed
     */
    default boolean verify() {
        return this.verify(new DisabledLicenseVerifierCallback());
    }

    /**
     * @return Value for the key or null
     */
    String getValue(String property);

    /**
     * @return Whom or what the licence entitles, for display
     */
    String getEntitlement();

    /**
     * @return True for a store receipt rather than a key file
     */
    boolean isReceipt();
}
