/*
 * Reveal service that does nothing and always reports failure by returning false.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.local.RevealService;

public class DisabledRevealService implements RevealService {
    @Override
    public boolean reveal(final Local local, final boolean select) {
        return false;
    }
}
