/*
 * Runs several verifiers in the given order against one callback and fails at the first that
 * rejects, so later verifiers are not consulted; with no verifiers it accepts.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.aquaticprime.LicenseVerifier;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;

public class LicenseVerifierChain implements LicenseVerifier {
    private final LicenseVerifier[] verifiers;

    public LicenseVerifierChain(final LicenseVerifier... verifiers) {
        this.verifiers = verifiers;
    }

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        for(LicenseVerifier v : verifiers) {
            if(!v.verify(callback)) {
                return false;
            }
        }
        return true;
    }
}
