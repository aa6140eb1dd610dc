/*
 * Lets a metadata service keyed by string identifiers be used with remote Path handles. Each
 * per-file call turns the path into an identifier, using its alias when set and otherwise a
 * FileidMapper lookup, then hands the call to the wrapped service. When no identifier can be
 * found, writes and deletes return an already completed false future, reads return null, and evict
 * and purge do nothing. Flush, open, close and destroy pass straight through. Open returns this
 * wrapper rather than the wrapped service, so callers keep using Path keys.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileidMapper;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;

public class ProxyFileidMapperMetadataService implements MetadataService<Path> {

    private final MetadataService<String> proxy;
    private final FileidMapper<String> fileid;

    public ProxyFileidMapperMetadataService(final MetadataService<String> proxy, final FileidMapper<String> fileid) {
        this.proxy = proxy;
        this.fileid = fileid;
    }

    // Translate to alias
    protected String resolve(final Path file) throws NotfoundException {
        // An alias on the path takes precedence; the mapper is consulted only when it is absent,
        // and its NotfoundException is passed on to the calling method.
        if(null == file.getAlias()) {
            log.trace("Missing alias for {}", file);
            return fileid.get(file);
        }
        return file.getAlias();
    }

    @Override
    public Future<Boolean> write(final Path file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        try {
            return proxy.write(resolve(file), key, dictionary);
        }
        catch(NotfoundException e) {
            // A completed future means a caller waiting on the result gets false at once instead
            // of blocking.
            return ConcurrentUtils.constantFuture(false);
        }
    }

    @Override
    public NSDictionary read(final Path file, final MetadataStorage.Key key) {
        try {
            return proxy.read(resolve(file), key);
        }
        catch(NotfoundException e) {
            // A missing identifier is reported the same way as missing metadata.
            return null;
        }
    }

    @Override
    public Future<Boolean> delete(final Path file, final MetadataStorage.Key key) {
        try {
            return proxy.delete(resolve(file), key);
        }
        catch(NotfoundException e) {
            return ConcurrentUtils.constantFuture(false);
        }
    }

    @Override
    public void evict(final Path file) {
        try {
            proxy.evict(resolve(file));
        }
        catch(NotfoundException ignored) {
        }
    }

    @Override
    public void purge(final Path file, final boolean retain) {
        try {
            proxy.purge(resolve(file), retain);
        }
        catch(NotfoundException ignored) {
        }
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public MetadataService<Path> open(final Local directory) throws LocalAccessDeniedException {
        // Returns this wrapper so later calls still go through the identifier translation.
        proxy.open(directory);
        return this;
    }

    @Override
    public void close() {
        proxy.close();
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }
}
