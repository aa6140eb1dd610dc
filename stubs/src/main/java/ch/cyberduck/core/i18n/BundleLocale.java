/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.i18n;

/**
 * Translations from the application bundle, here the strings tables on the class path.
 */
public class BundleLocale implements Locale {

    private final RegexLocale tables = new RegexLocale();

    @Override
    public String localize(final String key, final String table) {
        return tables.localize(key, table);
    }

    @Override
    public void setDefault(final String language) {
        tables.setDefault(language);
    }
}
