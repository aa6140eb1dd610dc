package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Identifies lock files that office applications create beside documents.
 */
public interface LockPatternService {
    // Standard locking service
    LockPatternService standard = new ChainedLockPatternService(
            new MicrosoftOfficeLockPatternService(),
            new MicrosoftAccessLockPatternService(),
            new OpenOfficeLockPatternService()
    );

    // Check if file is a managed lock file
    Pattern match(final Path file);

    // Other lock files that exist for the given file
    Set<Path> derive(final Path file);
}
