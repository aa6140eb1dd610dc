/*
 * A ShutdownTimer whose register and unregister do nothing, so no shutdown is ever scheduled.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.aquaticprime.License;

public class DisabledShutdownTimer implements ShutdownTimer {
    @Override
    public void unregister() {
    }

    @Override
    public void register(final License license) {
    }
}
