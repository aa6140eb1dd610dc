/*
 * Releases a lock on a file and returns the lock id on release. It returns null when locking is
 * disabled for the host, when unlocking fails, or when another application's lock owner file is
 * present. If the session has a Lock feature, the release goes to it. Otherwise no server unlock
 * happens: candidate owner files derived from the file are checked through the Find callback,
 * skipping owner files this program created itself. Equality depends only on the file, so two
 * workers for the same file with different lock ids compare equal.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.worker.Worker;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemUnlockWorker extends Worker<String> {
    private static final Logger log = LogManager.getLogger(FilesystemUnlockWorker.class.getName());

    private final LockPatternService patterns;
    /**
     * Existence check supplied by the caller, so owner-file lookups need no Find feature from the
     * session.
     */
    private final Find fs;
    /**
     * References to owner files created by this program; they are excluded from the foreign-owner
     * check.
     */
    private final Set<FilesystemCacheReference> owners;
    private final Path file;
    private final String lockId;

    public interface Find {
        boolean find(Path file);
    }

    public FilesystemUnlockWorker(final Find fs, final Set<FilesystemCacheReference> owners, final Path file, final String lockId) {
        this(fs, owners, file, lockId, LockPatternService.standard);
    }

    public FilesystemUnlockWorker(final Find fs, final Set<FilesystemCacheReference> owners, final Path file, final String lockId, final LockPatternService patterns) {
        this.patterns = patterns;
        this.fs = fs;
        this.owners = owners;
        this.file = file;
        this.lockId = lockId;
    }

    @Override
    public String run(final Session<?> session) throws BackgroundException {
        // Read from the host's preferences on every run, so a change takes effect for the next
        // unlock.
        if(!HostPreferencesFactory.get(session.getHost()).getBoolean("fs.lock.enable")) {
            // Locking disabled
            return null;
        }
        final Lock<String> feature = session.getFeature(Lock.class);
        if(null == feature) {
            // Checking for owner file.
            return this.unlock(session, patterns);
        }
        try {
            feature.unlock(file, lockId);
            return lockId;
        }
        catch(NotfoundException | AccessDeniedException e) {
            // Suppress failure for stale locks
            log.warn("Release stale lock {} for {} after failure {}", lockId, file, e.toString());
            return lockId;
        }
        catch(BackgroundException e) {
            // Ignore exception on unlock
            log.debug("Exception during unlock {}", e.getMessage());
            return null;
        }
    }

    /**
     * @return Lock id or null if another lock owner file is found in the same directory
     */
    protected String unlock(final Session<?> session, final LockPatternService patterns) throws BackgroundException {
        // Candidate owner file paths are derived from the locked file by the pattern service; each
        // is checked in turn, and the first foreign match ends the loop.
        final Set<Path> locks = patterns.derive(file);
        for(Path lock : locks) {
            // The comparison uses the session's case sensitivity, matching how the references were
            // created.
            if(owners.contains(new FilesystemCacheReference(lock, session.getCaseSensitivity()))) {
                // Exclude owner files created by us
                log.warn("Skip looking for lock owner file {} on server created previously", lock);
                continue;
            }
            if(!fs.find(lock)) {
                // Owner file not found
                continue;
            }
            log.warn("Skip unlock for {} with matching lock owner file {}", file, lock);
            // Do not unlock in feature as other application holds a lock owner file
            return null;
        }
        // Reached when no candidate exists or every candidate is either our own or absent on the
        // server; an empty set also returns the lock id.
        return lockId;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        final FilesystemUnlockWorker that = (FilesystemUnlockWorker) o;
        return Objects.equals(file, that.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file);
    }

    @Override
    public String initialize() {
        // The lock id is the initial result before run completes.
        return lockId;
    }

    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Unlock {0}", "Status"), file.getName());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemUnlockWorker{");
        sb.append("file=").append(file);
        sb.append(", lockId='").append(lockId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
