/*
 * Extends RegexLocale so that setting the default language also sets it on a BundleLocale.
 */
package ch.iterate.mountainduck.i18n;

import ch.cyberduck.core.i18n.BundleLocale;
import ch.cyberduck.core.i18n.RegexLocale;

public class BundleRegexLocale extends RegexLocale {
    @Override
    public void setDefault(final String language) {
        // A new BundleLocale is built on every call and updated before the inherited setDefault
        // runs.
        new BundleLocale().setDefault(language);
        super.setDefault(language);
    }
}
