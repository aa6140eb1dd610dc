/*
 * Combines sync options by OR: a file is included as soon as any delegate, asked in array order,
 * includes it; with no delegates nothing is included.
 */
package ch.iterate.mountainduck.sync.option;

import ch.cyberduck.core.Path;

public class DelegatingSyncOption implements SyncOption {

    private final SyncOption[] option;

    public DelegatingSyncOption(final SyncOption... option) {
        this.option = option;
    }

    @Override
    public boolean include(final Path file) {
        for(SyncOption o : option) {
            if(o.include(file)) {
                return true;
            }
        }
        return false;
    }
}
