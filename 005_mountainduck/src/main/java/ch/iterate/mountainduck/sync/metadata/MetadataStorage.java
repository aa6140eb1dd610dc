/*
 * Declares raw byte storage of per-file values under a fixed set of keys, each stored under a name
 * prefixed with the bundle.identifier preference.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MetadataStorage {

    /**
     * Read once when the interface is initialised, and every Key name is built from it.
     */
    String identifier = PreferencesFactory.get().getProperty("bundle.identifier");

    void set(Local file, Key key, ByteBuffer value) throws IOException;

    ByteBuffer get(Local file, Key key) throws IOException;

    void delete(Local file, Key key) throws IOException;

    void close();

    enum Key {
        version,
        type,
        metadata,
        placeholder,
        error,
        sync,
        skip,
        indexed,
        errors,
        quota,
        delete,
        rename,
        write,
        symlinktarget,
        lockid;

        @Override
        public String toString() {
            // For example, with an identifier of x.y the key sync is stored as x.y.sync.
            return identifier + "." + this.name();
        }
    }
}
