/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.i18n;

/**
 * Translations of user visible strings
 */
public interface Locale {

    /**
     * @param key   Text in the base language
     * @param table Name of the strings table
     * @return Translation or the key itself when no table holds it
     */
    String localize(String key, String table);

    /**
     * @param language Language code such as "en" or "de"
     */
    void setDefault(String language);
}
