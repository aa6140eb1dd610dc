/*
 * Checks before a filesystem operation whether the server side can perform it. Each capability
 * looks up one feature lazily from a FeatureFactory and delegates to that feature's preflight. The
 * first static helper logs a failure, hands it to a handler and rethrows it. The second turns the
 * outcome into a capability mask, returning the given value on success and 0 on any failure. Touch
 * and Directory checks pass an optional file name to the feature, and Move passes an optional
 * target path.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.FeatureFactory;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.Write;

import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@FunctionalInterface
public interface FilesystemPreflight {
    Logger log = LogManager.getLogger(FilesystemPreflight.class.getName());

    /**
     * The handler runs before the exception is rethrown, so it can record or report the failure
     * while the caller still aborts.
     */
    static void preflight(final Path file, final FilesystemPreflight preflight, final Consumer<BackgroundException> handler) throws BackgroundException {
        try {
            preflight.preflight(file);
        }
        catch(BackgroundException e) {
            log.warn("Fail fast for file {} from preflight {}", file, preflight, e);
            handler.accept(e);
            // Fail fast
            throw e;
        }
    }

    /**
     * Failures are swallowed. With capabilities 7, a passing preflight returns 7 and a failing one
     * returns 0, never a partial mask.
     */
    static Integer preflight(final Path file, final FilesystemPreflight preflight, final int capabilities) {
        try {
            preflight.preflight(file);
            return capabilities;
        }
        catch(BackgroundException e) {
            return 0;
        }
    }

    void preflight(Path file) throws BackgroundException;

    /**
     * Base for capabilities that look up their feature on the first call to feature() rather than
     * at construction. The commons-lang LazyInitializer handles the lookup across threads.
     */
    abstract class LazyInitializerCapability<F> implements FilesystemPreflight {
        private final LazyInitializer<F> feature;
        private final Class<F> clazz;

        public LazyInitializerCapability(final FeatureFactory operations, final Class<F> clazz) {
            this.clazz = clazz;
            this.feature = new LazyInitializer<F>() {
                @Override
                protected F initialize() throws ConcurrentException {
                    return operations.getFeature(clazz);
                }
            };
        }

        public F feature() throws BackgroundException {
            try {
                final F f = feature.get();
                // A null lookup result is reported as ConnectionRefusedException naming the
                // feature's simple class name, for example "Feature Touch is not available".
                if(null == f) {
                    throw new ConnectionRefusedException(String.format("Feature %s is not available", clazz.getSimpleName()), null);
                }
                return f;
            }
            catch(ConcurrentException e) {
                throw new BackgroundException(e);
            }
        }
    }

    class ReadCapability extends LazyInitializerCapability<Read> {
        public ReadCapability(final FeatureFactory operations) {
            super(operations, Read.class);
        }

        @Override
        public void preflight(final Path file) throws BackgroundException {
            this.feature().preflight(file);
        }
    }

    class WriteCapability extends LazyInitializerCapability<Write> {
        public WriteCapability(final FeatureFactory operations) {
            super(operations, Write.class);
        }

        @Override
        public void preflight(final Path file) throws BackgroundException {
            this.feature().preflight(file);
        }
    }

    class TouchCapability extends LazyInitializerCapability<Touch> {
        /**
         * Empty when constructed without a file name; the feature's preflight then receives
         * Optional.empty().
         */
        private final Optional<String> filename;

        public TouchCapability(final FeatureFactory operations) {
            this(operations, null);
        }

        public TouchCapability(final FeatureFactory operations, final String filename) {
            super(operations, Touch.class);
            this.filename = Optional.ofNullable(filename);
        }

        @Override
        public void preflight(final Path directory) throws BackgroundException {
            this.feature().preflight(directory, filename);
        }
    }

    class DirectoryCapability extends LazyInitializerCapability<Directory> {
        /**
         * Same optional name handling as TouchCapability, where a null name becomes
         * Optional.empty().
         */
        private final Optional<String> filename;

        public DirectoryCapability(final FeatureFactory operations) {
            this(operations, null);
        }

        public DirectoryCapability(final FeatureFactory operations, final String filename) {
            super(operations, Directory.class);
            this.filename = Optional.ofNullable(filename);
        }

        @Override
        public void preflight(final Path directory) throws BackgroundException {
            this.feature().preflight(directory, filename);
        }
    }

    class ListCapability extends LazyInitializerCapability<ListService> {
        public ListCapability(final FeatureFactory operations) {
            super(operations, ListService.class);
        }

        @Override
        public void preflight(final Path directory) throws BackgroundException {
            this.feature().preflight(directory);
        }
    }

    class DeleteCapability extends LazyInitializerCapability<Delete> {
        public DeleteCapability(final FeatureFactory operations) {
            super(operations, Delete.class);
        }

        @Override
        public void preflight(final Path file) throws BackgroundException {
            this.feature().preflight(file);
        }
    }

    class MoveCapability extends LazyInitializerCapability<Move> {
        /**
         * Empty when no destination is given. The constructor taking a Path uses Optional.of,
         * which throws NullPointerException on null, so pass an Optional when the target may be
         * absent.
         */
        private final Optional<Path> target;

        public MoveCapability(final FeatureFactory operations) {
            this(operations, Optional.empty());
        }

        public MoveCapability(final FeatureFactory operations, final Path target) {
            this(operations, Optional.of(target));
        }

        public MoveCapability(final FeatureFactory operations, final Optional<Path> target) {
            super(operations, Move.class);
            this.target = target;
        }

        @Override
        public void preflight(final Path file) throws BackgroundException {
            this.feature().preflight(file, target);
        }
    }
}
