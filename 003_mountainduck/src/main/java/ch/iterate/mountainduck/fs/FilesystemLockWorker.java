/*
 * Obtains a lock token for a file. When locking is enabled for the host, it uses the session's
 * Lock feature if one exists. Otherwise it derives candidate lock-owner paths from the file and
 * fails with LockedException if any of them exists on the server and is neither duplicate nor
 * trashed. If none does, it returns a random pseudo lock. Candidate paths found in the owners set
 * are skipped.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AlphanumericRandomStringService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.worker.Worker;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemLockWorker extends Worker<String> {
    private static final Logger log = LogManager.getLogger(FilesystemLockWorker.class.getName());

    private final LockPatternService patterns;
    /**
     * References to lock-owner files that are skipped during the server check. Membership is
     * tested with a reference built using the session's case sensitivity.
     */
    private final Set<FilesystemCacheReference> owners;
    private final Path file;

    public FilesystemLockWorker(final Set<FilesystemCacheReference> owners, final Path file) {
        this(owners, file, LockPatternService.standard);
    }

    public FilesystemLockWorker(final Set<FilesystemCacheReference> owners, final Path file, final LockPatternService patterns) {
        this.patterns = patterns;
        this.owners = owners;
        this.file = file;
    }

    @Override
    public String run(final Session<?> session) throws BackgroundException {
        // Returns null when locking is disabled for this host, so callers get no token rather than
        // an error.
        if(!HostPreferencesFactory.get(session.getHost()).getBoolean("fs.lock.enable")) {
            return null;
        }
        // An existing lock ID is only logged, and locking still proceeds.
        if(file.attributes().getLockId() != null) {
            log.warn("Found lock {} in attributes for {}", file.attributes().getLockId(), file);
        }
        final Lock<String> feature = session.getFeature(Lock.class);
        // Without a Lock feature, the pattern-based pseudo lock is used. Otherwise the feature's
        // result is returned directly, and neither patterns nor owners are consulted.
        if(null == feature) {
            return this.lock(session, patterns);
        }
        else {
            return feature.lock(file);
        }
    }

    protected String lock(final Session<?> session, final LockPatternService patterns) throws BackgroundException {
        // Example: if derive returns two paths and the first is in owners, only the second is
        // looked up, and if it is not found the random token is returned. An empty set returns a
        // token without any lookup.
        final Set<Path> locks = patterns.derive(file);
        for(Path lock : locks) {
            if(owners.contains(new FilesystemCacheReference(lock, session.getCaseSensitivity()))) {
                log.warn("Skip looking for lock owner file {} on server created previously", lock);
                continue;
            }
            try {
                final AttributesFinder attributes = session.getFeature(AttributesFinder.class);
                final PathAttributes attr = attributes.find(lock);
                // Only existing lock-owner files that are neither duplicate nor trashed count as a
                // foreign lock. Exceptions from find other than NotfoundException propagate.
                if(new FilesystemListFilter().accept(attr)) {
                    log.warn("Found lock owner file {} matching file {}", lock, file);
                    throw new LockedException(String.format("File %s is already locked by third party", file.getName()));
                }
            }
            catch(NotfoundException e) {
                // Not found
            }
        }
        final String random = new AlphanumericRandomStringService().random();
        log.debug("Return pseudo lock {} for file {}", random, file);
        return random;
    }

    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Lock {0}", "Status"), file.getName());
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final FilesystemLockWorker that = (FilesystemLockWorker) o;
        // Equality and hash use only the file, so two workers for the same file are equal
        // regardless of owners or patterns.
        return Objects.equals(file, that.file);
    }

    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemLockWorker{");
        sb.append("file=").append(file);
        sb.append('}');
        return sb.toString();
    }
}
