/*
 * Combines several lock pattern services behind one preference switch. When fs.lock.enable is off,
 * match returns null and derive returns an empty set. Otherwise match returns the first non-null
 * pattern in chain order, and derive unites the paths from every service.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ChainedLockPatternService implements LockPatternService {

    private final Preferences preferences
        = PreferencesFactory.get();

    private final LockPatternService[] chain;

    public ChainedLockPatternService(final LockPatternService... services) {
        this.chain = services;
    }

    @Override
    public Pattern match(final Path file) {
        // The preference is read on every call, so toggling it takes effect without rebuilding the
        // chain.
        if(!preferences.getBoolean("fs.lock.enable")) {
            return null;
        }
        for(final LockPatternService service : chain) {
            final Pattern match = service.match(file);
            if(match != null) {
                return match;
            }
        }
        return null;
    }

    @Override
    public Set<Path> derive(final Path file) {
        if(!preferences.getBoolean("fs.lock.enable")) {
            return Collections.emptySet();
        }
        // Keeps chain order of first appearance and collapses duplicates across services. Null
        // results are skipped.
        final Set<Path> found = new LinkedHashSet<Path>();
        for(final LockPatternService service : chain) {
            final Set<Path> d = service.derive(file);
            if(d != null) {
                found.addAll(d);
            }
        }
        return found;
    }
}
