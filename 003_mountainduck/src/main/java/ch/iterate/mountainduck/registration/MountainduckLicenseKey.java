/*
 * Represents a dictionary-based license file that must pass the inherited verification and then an
 * expiry check. verify runs the inherited check first and hands the license to
 * ExpiryLicenseVerifier, with the same callback, only when that check succeeds. A license counts
 * as a trial when it has a non-blank Expiry value, and it never reports itself as a receipt.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.aquaticprime.DictionaryLicense;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;

import org.apache.commons.lang3.StringUtils;

public class MountainduckLicenseKey extends DictionaryLicense {

    public MountainduckLicenseKey(final Local file) {
        super(file);
    }

    /**
     * Returns the same fixed hex-encoded key on every call, so all instances share one key.
     */
    protected String getPublicKey() {
        return "C4955EBBD4DFA29A666AC0E8B5D665120782164E4552032ED2EF6DB443AE5DFBECEBBD9BBD90AC294B9EF33E4799A9020123E77D118FE0309F1C31FCF8BE08C7315AE2E76EF4160540BF20497162891DD7E6408D6EDDA0DC05E676D087E5C5F30BE203EF192260418C4A4C3C41D047916479B997EA261B95F204BA2F93AEFCC1A6B077C54E9E8798DD380858CFA0160F29CD6C904CD2AF04E73868E676420FDDA10CF8E93BB849A8FBFFB7A40D44C57607351C2533CD3701D32DA0A665FE6A26DCC7F728BE5E7FF32DFA4094375FCA2E1EFA19710736F6153E0CEFE4A6F3BE15B341071377CA4AAB27208B19C427E346D0D16B970F49D4D80FB1992E3DF8E2841FB32A2491E3727EED1EE22A2DEB128E843FF03DDC8EEE97153EF5B623FEDFA6CBADA99D64D8191829A2062CB3468EA8D985D10332FD031FB4A02ED2A89D3DC805A0EAE5990561012ABD707EC67AEAF1D2AC3B5227A3DA13179FB79498B0B4BC1B31D50BE9DCB28585253A7226B53236EAE3C86DC15CC9A3D6A1E61FEA69715FCD30CEA2669CD25E18E40B5AAAA5EB10E7C79DA4ADC4A817AB71D94A7F75F1A7D22507CB7AE7ECF39015E040BAB794129F4264EACDF590B2DADAC08918E4BF9077581A84B66E33D36751C01F13593B6C9ED7307014875B797C0B1D5A5BD86A88A12A2BB768F16AB22984116EE2D067212F653D6F1B31116798C358933E65B88F";
    }

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        final boolean verify = super.verify(callback);
        if(verify) {
            // The expiry verifier runs only after the inherited check passed, so a file that fails
            // that check never reaches it; the expiry result then becomes the overall result.
            return new ExpiryLicenseVerifier(this).verify(callback);
        }
        return false;
    }

    @Override
    public boolean isReceipt() {
        return false;
    }

    public boolean isTrial() {
        // A null, empty or whitespace-only Expiry value counts as not present, so such a license
        // is not a trial.
        if(StringUtils.isNotBlank(this.getValue("Expiry"))) {
            return true;
        }
        return false;
    }
}
