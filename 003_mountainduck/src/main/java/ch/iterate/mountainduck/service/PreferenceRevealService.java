/*
 * Reveals nothing; it reports success from the browser.open.untitled preference and ignores the
 * file and the select flag.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.preferences.PreferencesFactory;

public class PreferenceRevealService implements RevealService {
    @Override
    public boolean reveal(final Local local, final boolean select) {
        return PreferencesFactory.get().getBoolean("browser.open.untitled");
    }
}
