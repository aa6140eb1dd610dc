/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.unicode;

import java.text.Normalizer;

/**
 * Canonical composition
 */
public class NFCNormalizer implements UnicodeNormalizer {

    @Override
    public CharSequence normalize(final CharSequence name) {
        if(null == name) {
            return null;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }
}
