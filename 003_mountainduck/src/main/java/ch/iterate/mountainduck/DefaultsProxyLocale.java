/*
 * Wraps another Locale and lets preference defaults override its translations. localize first asks
 * the proxy, then looks up the translated string as a default preference key and uses that
 * default's value if one exists. Results are cached per table and key, up to 1000 entries, so each
 * pair is resolved once until it is evicted.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.i18n.Locale;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

public class DefaultsProxyLocale implements Locale {

    private final Locale proxy;

    private final Preferences preferences
        = PreferencesFactory.get();

    private final LRUCache<String, String> cache
        = LRUCache.build(1000);

    public DefaultsProxyLocale(final Locale proxy) {
        this.proxy = proxy;
    }

    @Override
    public void setDefault(final String language) {
        proxy.setDefault(language);
    }

    @Override
    public String localize(final String key, final String table) {
        // For example, table Localizable and key Cancel give the cache key Localizable.Cancel.
        final String identifier = String.format("%s.%s", table, key);
        if(!cache.contains(identifier)) {
            final String localize = proxy.localize(key, table);
            final String preference = preferences.getDefault(localize);
            cache.put(identifier, preference != null ? preference : localize);
        }
        return cache.get(identifier);
    }
}
