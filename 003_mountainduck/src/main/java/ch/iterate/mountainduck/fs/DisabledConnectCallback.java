/*
 * Connect callback whose connect and disconnect methods both do nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.local.RevealService;

public class DisabledConnectCallback implements ConnectCallback {

    @Override
    public void connect(final Host bookmark, final RevealService reveal) {
    }

    @Override
    public void disconnect(final Host bookmark) {
    }
}
