package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.serializer.PathAttributesDictionary;

import com.dd.plist.NSDictionary;

import java.util.Set;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persist metadata for file objects
 */
public interface MetadataService<File> {
    Logger log = LogManager.getLogger(MetadataService.class.getName());

    /**
     * Flush file attributes to storage.
     */
    default void flush() {
    }

    /**
     * Read-modify-write with no locking. Removals are applied after additions, so a key found in
     * both add and remove ends up removed. Example: stored {a,b}, add {c}, remove {a} gives {b,c}.
     */
    default Future<Boolean> update(File file, MetadataStorage.Key key, NSDictionary add, Set<String> remove) {
        NSDictionary dict = new NSDictionary();
        // A null read is wrapped, so a missing entry starts from empty.
        dict.putAll(MetadataStorage.wrap(this.read(file, key)));
        dict.putAll(add);
        for(String k : remove) {
            dict.remove(k);
        }
        log.debug("Write contents ({}) for {}", dict.size(), file);
        return this.write(file, key, dict);
    }

    /**
     * Write attributes asynchronoulsy
     *
     * @param file       File
     * @param dictionary Dictionary of serialized attributes
     * @return Indicate if write was successful
     */
    Future<Boolean> write(File file, MetadataStorage.Key key, NSDictionary dictionary);

    /**
     * Reading file attributes from storage
     *
     * @param file File
     * @return Dictionary with attributes or null if not found
     */
    NSDictionary read(File file, MetadataStorage.Key key);

    /**
     * Delete file attributes from storage
     *
     * @param file File
     */
    Future<Boolean> delete(File file, MetadataStorage.Key key);

    /**
     * Attach to local cache folder
     *
     * @param directory Local cache directory.
     * @return Metadata service
     */
    default MetadataService<File> open(Local directory) throws LocalAccessDeniedException {
        return this;
    }

    /**
     * Close connection to local cache folder
     */
    default void close() {
    }

    /**
     * Evict from metadata cache
     *
     * @param file File
     */
    default void evict(File file) {
    }

    /**
     * Deletes every key except the identity and metadata keys: filename, type, parent,
     * symlinktarget and metadata are kept. Delete results are not awaited.
     */
    default void purge(File file, boolean retain) {
        log.warn("Purge metadata for {}", file);
        for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
            switch(key) {
                case filename:
                case type:
                case parent:
                case symlinktarget:
                case metadata:
                    break;
                default:
                    this.delete(file, key);
                    break;
            }
        }
        // When retain is false, the file is also dropped from the cache.
        if(!retain) {
            log.warn("Evict metadata for {}", file);
            this.evict(file);
        }
    }

    default PathAttributes getMetadata(File file) {
        final NSDictionary meta = this.read(file, MetadataStorage.Key.metadata);
        if(null == meta) {
            log.debug("Missing metadata for {}", file);
            // Missing metadata gives the shared EMPTY instance rather than null.
            return PathAttributes.EMPTY;
        }
        return new PathAttributesDictionary().deserialize(meta);
    }

    /**
     * Destroy service and shutdown any threads
     */
    default void destroy() {
        // Nothing to do
    }
}
