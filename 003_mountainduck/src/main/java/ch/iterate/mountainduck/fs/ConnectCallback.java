/*
 * Callback for connecting and disconnecting a bookmark. The one-argument connect passes a
 * PreferenceRevealService to the two-argument form.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.local.RevealService;
import ch.iterate.mountainduck.service.PreferenceRevealService;

public interface ConnectCallback {

    default void connect(final Host bookmark) {
        this.connect(bookmark, new PreferenceRevealService());
    }

    void connect(Host bookmark, RevealService revealService);

    void disconnect(Host bookmark);
}
