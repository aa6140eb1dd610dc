/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.i18n.Locale;
import ch.cyberduck.core.i18n.RegexLocale;

/**
 * Global translations, implementation from setting {@code factory.locale.class} or strings tables on the class path.
 */
public class LocaleFactory extends Factory<Locale> {

    private static Locale locale;

    protected LocaleFactory() {
        super("factory.locale.class");
    }

    public static synchronized Locale get() {
        if(null == locale) {
            try {
                locale = new LocaleFactory().create();
            }
            catch(FactoryException e) {
                locale = new RegexLocale();
            }
        }
        return locale;
    }

    public static synchronized void set(final Locale l) {
        locale = l;
    }

    /**
     * @param key Text in the base language
     * @return Translation from the default table or the key
     */
    public static String localizedString(final String key) {
        return localizedString(key, "Localizable");
    }

    /**
     * @param key   Text in the base language
     * @param table Strings table
     * @return Translation or the key when no table holds it
     */
    public static String localizedString(final String key, final String table) {
        return get().localize(key, table);
    }
}
