/*
 * Metadata service that stores nothing. Writes and deletes report failure through a completed
 * false future, and every read returns null, so a caching wrapper never caches its writes.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;

public class DisabledMetadataService implements MetadataService<NSDictionary> {

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        return ConcurrentUtils.constantFuture(false);
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        return null;
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        return ConcurrentUtils.constantFuture(false);
    }
}
