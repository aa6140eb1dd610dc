/*
 * Decorates a Path metadata service so that each error entry that is written successfully is also
 * recorded in one aggregate dictionary under Key.errors on the root path, keyed by the file's
 * absolute path. write and delete of the error key keep that list in step with the per-file
 * entries. read turns a missing list into an empty one, and all other calls pass straight to the
 * proxy.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.Home;

import com.dd.plist.NSDictionary;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorListMetadataService implements MetadataService<Path> {
    private static final Logger log = LogManager.getLogger(ErrorListMetadataService.class.getName());

    private final MetadataService<Path> proxy;

    private final Path root = Home.root();

    /**
     * @param proxy Metadata service proxy
     */
    public ErrorListMetadataService(final MetadataService<Path> proxy) {
        this.proxy = proxy;
    }

    @Override
    public MetadataService<Path> open(final Local directory) throws LocalAccessDeniedException {
        log.debug("Open with directory {}", directory);
        proxy.open(directory);
        return this;
    }

    @Override
    public Future<Boolean> write(final Path file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        // The per-file write happens first; for the error key, get() blocks until it finishes, so
        // the list changes only after that write succeeded.
        final Future<Boolean> result = proxy.write(file, key, dictionary);
        switch(key) {
            case error:
                try {
                    if(result.get()) {
                        // If writing an error is successful, add reference to list
                        synchronized(proxy) {
                            // Holding the proxy lock across read, put and write keeps two
                            // concurrent updates from both starting from the old list, which would
                            // lose one entry. For example, an error written for /a/b.txt adds key
                            // "/a/b.txt" with the same dictionary.
                            final NSDictionary errors = this.copy(root, MetadataStorage.Key.errors);
                            log.debug("Write error for {} to list", file);
                            errors.put(file.getAbsolute(), dictionary);
                            // Here the caller receives the future of the list write, not that of
                            // the per-file write.
                            return proxy.write(root, MetadataStorage.Key.errors, errors);
                        }
                    }
                }
                catch(InterruptedException e) {
                    // Restores the interrupt flag and returns the per-file result with the list
                    // left unchanged.
                    Thread.currentThread().interrupt();
                }
                catch(ExecutionException e) {
                }
                break;
        }
        return result;
    }

    @Override
    public NSDictionary read(final Path file, final MetadataStorage.Key key) {
        final NSDictionary dict = proxy.read(file, key);
        switch(key) {
            case errors:
                if(null == dict) {
                    return new NSDictionary();
                }
        }
        return dict;
    }

    @Override
    public Future<Boolean> delete(final Path dst, final MetadataStorage.Key key) {
        // Removes the list entry before the per-file entry, and writes the list back only when it
        // held this path.
        switch(key) {
            case error:
                synchronized(proxy) {
                    final NSDictionary errors = this.copy(root, MetadataStorage.Key.errors);
                    if(null != errors.remove(dst.getAbsolute())) {
                        // Remove reference from list
                        log.debug("Deleted error for {} from list", dst);
                        proxy.write(root, MetadataStorage.Key.errors, errors);
                    }
                }
                break;
        }
        return proxy.delete(dst, key);
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public void evict(final Path local) {
        proxy.evict(local);
    }

    @Override
    public void purge(final Path file, final boolean retain) {
        proxy.purge(file, retain);
    }

    @Override
    public void close() {
        proxy.close();
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }

    /**
     * Reads through this.read, so for Key.errors the result is never null. It fills a new
     * dictionary so the one returned by the proxy is not modified in place.
     */
    protected NSDictionary copy(final Path file, final MetadataStorage.Key key) {
        final NSDictionary current = this.read(file, key);
        final NSDictionary copy = new NSDictionary();
        copy.putAll(current.getHashMap());
        return copy;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ErrorListMetadataService{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
