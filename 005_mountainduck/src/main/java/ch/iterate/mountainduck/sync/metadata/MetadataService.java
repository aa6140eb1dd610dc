/*
 * Declares a per-file metadata store keyed by MetadataStorage.Key, where writes and deletes
 * complete through a Future and reads return directly. The default open returns this instance, and
 * the default flush and close do nothing.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

public interface MetadataService<T> {
    default void flush(Local file) {
    }

    Future<Boolean> write(Local file, MetadataStorage.Key key, NSDictionary value);

    NSDictionary read(Local file, MetadataStorage.Key key);

    Future<Boolean> delete(Local file, MetadataStorage.Key key);

    default MetadataService<T> open() {
        return this;
    }

    default void close() {
    }

    /**
     * Deletes every key except metadata, delete, rename, write and lockid, which survive a purge;
     * the futures from delete are not awaited.
     */
    default void purge(Local file) {
        for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
            switch(key) {
                case metadata:
                case delete:
                case rename:
                case write:
                case lockid:
                    break;
                default:
                    this.delete(file, key);
                    break;
            }
        }
    }
}
