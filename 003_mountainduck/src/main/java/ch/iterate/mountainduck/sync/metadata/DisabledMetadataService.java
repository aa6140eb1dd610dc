/*
 * Provides no-op MetadataService constants for Path, Local and String keys. Each one reports false
 * from write and delete and null from read, and inherits the interface defaults for open, close,
 * flush, evict, purge and destroy. As a result, getMetadata returns PathAttributes.EMPTY for every
 * file.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;

public class DisabledMetadataService {

    /**
     * Completed futures of false let callers that call get() see a failed write at once.
     */
    public static final MetadataService<Path> PATH = new MetadataService<Path>() {
        @Override
        public Future<Boolean> write(final Path file, final MetadataStorage.Key key, final NSDictionary dictionary) {
            return ConcurrentUtils.constantFuture(false);
        }

        // Null matches the interface meaning of metadata not found.
        @Override
        public NSDictionary read(final Path file, final MetadataStorage.Key key) {
            return null;
        }

        @Override
        public Future<Boolean> delete(final Path dst, final MetadataStorage.Key key) {
            return ConcurrentUtils.constantFuture(false);
        }
    };

    /**
     * Behaves like PATH; its Local key type fits wherever a MetadataService<Local> proxy is
     * needed.
     */
    public static final MetadataService<Local> LOCAL = new MetadataService<Local>() {
        @Override
        public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
            return ConcurrentUtils.constantFuture(false);
        }

        @Override
        public NSDictionary read(final Local file, final MetadataStorage.Key key) {
            return null;
        }

        @Override
        public Future<Boolean> delete(final Local dst, final MetadataStorage.Key key) {
            return ConcurrentUtils.constantFuture(false);
        }
    };

    /**
     * Behaves like PATH for String keys.
     */
    public static final MetadataService<String> STRING = new MetadataService<String>() {
        @Override
        public Future<Boolean> write(final String file, final MetadataStorage.Key key, final NSDictionary dictionary) {
            return ConcurrentUtils.constantFuture(false);
        }

        @Override
        public NSDictionary read(final String file, final MetadataStorage.Key key) {
            return null;
        }

        @Override
        public Future<Boolean> delete(final String dst, final MetadataStorage.Key key) {
            return ConcurrentUtils.constantFuture(false);
        }
    };
}
