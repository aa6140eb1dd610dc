/*
 * Wraps another CacheCallbacks and writes one line to the audit.cache logger before passing each
 * overridden call to the superclass with the same arguments. Logging comes before delegation, so a
 * call that then throws is still recorded. Results and exceptions reach the caller unchanged.
 * Methods not overridden here are inherited without a log line.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingCacheCallbacks extends ProxyCacheCallbacks {
    /**
     * Same logger name as LoggingLocalCache, so cache callbacks and local cache operations appear
     * in one audit stream.
     */
    private static final Logger audit = LogManager.getLogger("audit.cache");

    public LoggingCacheCallbacks(final CacheCallbacks proxy) {
        super(proxy);
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        audit.info("delete {}", file);
        return super.delete(file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // Logs the same message as the plain delete, so the timestamp does not appear in the audit
        // line.
        audit.info("delete {}", file);
        return super.delete(timestamp, file);
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        audit.info("placeholder {}", file);
        return super.placeholder(file, attr);
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        // Logs the prune flag together with the attributes, so a pruning update can be told apart
        // from a plain one.
        audit.info("setattr {}, attributes={}, prune={}", file, attributes, prune);
        return super.setattr(file, attributes, prune);
    }

    @Override
    public void invalidate(final Path file) {
        // Two invalidate overloads; only the second records the kind of change.
        audit.info("invalidate {}", file);
        super.invalidate(file);
    }

    @Override
    public void invalidate(final Path file, final ReloadService.Change change) {
        audit.info("invalidate {}, change={}", file, change);
        super.invalidate(file, change);
    }

    @Override
    public void materialize(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        // Both materialize overloads log under the word add, naming where the content comes from
        // (a temporary file or a marker buffer) and where it ends up.
        audit.info("add {}, temporary={}, destination={}", file, temporary, destination);
        super.materialize(file, temporary, destination);
    }

    @Override
    public void materialize(final Path file, final MarkerBuffer buffer, final Local destination) throws BackgroundException {
        audit.info("add {}, buffer={}, destination={}", file, buffer, destination);
        super.materialize(file, buffer, destination);
    }

    @Override
    public void truncate(final Path file) throws BackgroundException {
        audit.info("truncate {}", file);
        super.truncate(file);
    }

    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        // Logs source and target; the boolean result comes straight from the superclass.
        audit.info("rename {},{}", file, target);
        return super.rename(file, target);
    }
}
