/*
 * Wraps another MetadataService and forwards every call to it unchanged, except reads of the
 * rename key. For those it follows the chain of rename targets stored in metadata until no further
 * entry is found. Opening goes through the wrapped service but hands back this wrapper, so callers
 * keep the rename handling.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.serializer.LocalDictionary;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolve auto rename cases
 */
public class RenameResolvingMetadataService<T> implements MetadataService<T> {
    private static final Logger log = LogManager.getLogger(RenameResolvingMetadataService.class.getName());

    private final MetadataService<T> proxy;

    public RenameResolvingMetadataService(final MetadataService<T> proxy) {
        this.proxy = proxy;
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        switch(key) {
            case rename:
                // Only rename entries are chased. Every other key is returned exactly as the
                // wrapped service stores it.
                return this.rename(proxy.read(file, key), file);
            default:
                return proxy.read(file, key);
        }
    }

    /**
     * Returns the last rename dictionary in the chain. Example: A's entry points to B, B's points
     * to C, and C has none. The first pass reads B's entry, the second finds nothing for C, and
     * B's dictionary comes back, naming C as the final target.
     */
    private NSDictionary rename(final NSDictionary dict, final Local local) {
        if(null == dict) {
            return dict;
        }
        final Local renamed = new LocalDictionary().deserialize(dict.objectForKey("Local"));
        log.warn(String.format("Found rename flag in metadata for %s with target %s", local, renamed));
        // Continue reading
        final NSDictionary recursive = proxy.read(renamed, MetadataStorage.Key.rename);
        if(null == recursive) {
            return dict;
        }
        // Stops when the next entry equals the current one, such as an entry naming its own file,
        // which would otherwise recurse forever.
        if(recursive.equals(dict)) {
            return dict;
        }
        return this.rename(recursive, renamed);
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        return proxy.delete(file, key);
    }

    @Override
    public MetadataService<T> open(final Local directory) {
        // The result of the wrapped open is discarded and this wrapper is returned instead.
        proxy.open(directory);
        return this;
    }

    @Override
    public void flush(final Local file) {
        proxy.flush(file);
    }

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        return proxy.write(file, key, dictionary);
    }

    @Override
    public void purge(final Local file, final boolean retain) {
        proxy.purge(file, retain);
    }

    @Override
    public void close() {
        proxy.close();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RenameResolvingMetadataService{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
