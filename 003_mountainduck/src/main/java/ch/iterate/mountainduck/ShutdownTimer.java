/*
 * Contract for arming a shutdown timer from a license and for cancelling it.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.aquaticprime.License;

public interface ShutdownTimer {

    void unregister();

    void register(final License license);
}
