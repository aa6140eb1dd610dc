/*
 * Keeps a per-directory list of file errors alongside the per-file error metadata of the service
 * it wraps. The list is a dictionary stored on the directory under the errors key, mapping each
 * file's absolute path to its error dictionary. Writes and deletes of a file's error key also
 * update the list, open drops entries for files that no longer exist, and all other calls pass
 * straight through.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

import com.dd.plist.NSDictionary;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class ErrorListMetadataService implements MetadataService<NSDictionary> {
    private static final Logger log = Logger.getLogger(ErrorListMetadataService.class.getName());

    private final Local directory;
    private final MetadataService<NSDictionary> proxy;

    public ErrorListMetadataService(Local directory, MetadataService<NSDictionary> proxy) {
        this.directory = directory;
        this.proxy = proxy;
    }

    @Override
    public MetadataService<NSDictionary> open() {
        // For example, take a list with entries for /a/x and /a/y, where /a/y has been removed: it
        // is written back holding only /a/x. The list is written even when nothing was removed.
        if(directory.exists()) {
            final NSDictionary errors = this.copy(directory, MetadataStorage.Key.errors);
            for(String key : errors.allKeys()) {
                if(!LocalFactory.get(key).exists()) {
                    log.warn(String.format("Remove errors %s for file %s", errors.get(key), key));
                    errors.remove(key);
                }
            }
            proxy.write(directory, MetadataStorage.Key.errors, errors);
        }
        return this;
    }

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        // The file's own value is written first, and the list is updated only when that write
        // reports success. The future of the list write then replaces the one returned.
        Future<Boolean> result = proxy.write(file, key, dictionary);
        switch(key) {
            case error:
                try {
                    if(result.get()) {
                        // Update global list
                        synchronized(proxy) {
                            final NSDictionary errors = this.copy(directory, MetadataStorage.Key.errors);
                            if(log.isDebugEnabled()) {
                                log.debug(String.format("Write error for %s to list", file));
                            }
                            errors.put(file.getAbsolute(), dictionary);
                            result = proxy.write(directory, MetadataStorage.Key.errors, errors);
                            proxy.flush(directory);
                        }
                    }
                }
                catch(InterruptedException | ExecutionException e) {
                }
                break;
        }
        return result;
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        return proxy.read(file, key);
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        switch(key) {
            case error:
                synchronized(proxy) {
                    final NSDictionary errors = this.copy(directory, MetadataStorage.Key.errors);
                    // remove returns null when the path had no entry, and the list is then left
                    // untouched. The file's own value is deleted below in either case.
                    if(null != errors.remove(file.getAbsolute())) {
                        // Only write if the list had actually changed
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Deleted error for %s from list", file));
                        }
                        proxy.write(directory, MetadataStorage.Key.errors, errors);
                        // Write changes to disk
                        proxy.flush(directory);
                    }
                }
                break;
        }
        return proxy.delete(file, key);
    }

    @Override
    public void flush(final Local file) {
        proxy.flush(file);
    }

    @Override
    public void purge(final Local file) {
        proxy.purge(file);
    }

    @Override
    public void close() {
        proxy.close();
    }

    /**
     * Returns a shallow copy of the stored dictionary, or an empty one when nothing is stored, so
     * edits never change a dictionary the proxy may still hold. With a caching proxy, an in-place
     * edit would equal the cached value and the write would be skipped.
     */
    protected NSDictionary copy(final Local file, final MetadataStorage.Key key) {
        NSDictionary current = proxy.read(file, key);
        if(null == current) {
            current = new NSDictionary();
        }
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
