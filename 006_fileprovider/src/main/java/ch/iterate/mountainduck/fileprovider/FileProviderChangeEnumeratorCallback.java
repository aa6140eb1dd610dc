/*
 * Wraps another CacheCallbacks and, during a changes enumeration, reports the effects of delete,
 * placeholder and setattr directly into a counting changes context. Each wrapped call runs first.
 * Only when that call succeeded and the context holds fewer entries than pageSize is the item
 * reported and its pending working-set entry cancelled. Items beyond the page stay queued in the
 * working set for a later enumeration.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.ProxyCacheCallbacks;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderChangeEnumeratorCallback extends ProxyCacheCallbacks {
    private static final Logger log = LogManager.getLogger(FileProviderChangeEnumeratorCallback.class.getName());

    private final FileProviderItemConverter converter;
    private final CountingFileProviderChangesContext context;
    private final FileidMapper<String> fileid;
    private final FileProviderWorkingSet workingset;
    private final int pageSize;

    public FileProviderChangeEnumeratorCallback(final FileProviderItemConverter converter,
                                                final CountingFileProviderChangesContext context,
                                                final FileidMapper<String> fileid,
                                                final CacheCallbacks proxy,
                                                final FileProviderWorkingSet workingset,
                                                final int pageSize) {
        super(proxy);
        this.converter = converter;
        this.context = context;
        this.fileid = fileid;
        this.workingset = workingset;
        this.pageSize = pageSize;
    }

    /**
     * Convenience overload that stamps the deletion with the current time.
     */
    public Set<Path> delete(final Path file) throws BackgroundException {
        return this.delete(System.currentTimeMillis(), file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // The identifier is read before super.delete, because the wrapped delete removes the
        // mapping and the identifier could not be looked up afterwards.
        final String itemIdentifier = fileid.get(file);
        final Set<Path> deleted = super.delete(timestamp, file);
        if(context.size() < pageSize) {
            for(Path f : deleted) {
                // Notify cache change listener
                log.warn("Notify for deleted file {} with item identifier {}", f, itemIdentifier);
                this.context.deleted(itemIdentifier);
                workingset.cancel(itemIdentifier);
            }
        }
        return deleted;
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        if(super.placeholder(file, attr)) {
            if(context.size() < pageSize) {
                // Notify cache change listener
                final String itemIdentifier = fileid.get(file);
                log.debug("Notify for new file {} with item identifier {}", file, itemIdentifier);
                context.updated(converter.toFileProviderItem(file));
                workingset.cancel(itemIdentifier);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        if(super.setattr(file, attributes, prune)) {
            if(context.size() < pageSize) {
                // Notify cache change listener
                final String itemIdentifier = fileid.get(file);
                log.debug("Notify for updated file {} with item identifier {}", file, itemIdentifier);
                context.updated(converter.toFileProviderItem(file.withAttributes(this.getattr(file))));
                workingset.cancel(itemIdentifier);
            }
            return true;
        }
        return false;
    }
}
