/*
 * Lock pattern service with no patterns. Match returns null for every file, and derive returns an
 * empty, immutable set.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

public class DisabledLockPatternService implements LockPatternService {
    @Override
    public Pattern match(final Path file) {
        return null;
    }

    @Override
    public Set<Path> derive(final Path file) {
        return Collections.emptySet();
    }
}
