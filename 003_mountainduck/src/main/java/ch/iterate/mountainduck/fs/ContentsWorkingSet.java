/*
 * Keeps, for each container item identifier, an index of the child identifiers it holds, stored
 * under the contents key of a metadata service. write turns added, renamed and deleted changes
 * into a single update with add and remove sets. When asked to recurse, it also deletes
 * descendants and purges their metadata. list reads the index back, and both methods run under one
 * reentrant lock.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentsWorkingSet implements WorkingSet {
    private static final Logger log = LogManager.getLogger(ContentsWorkingSet.class.getName());

    /**
     * Concurrency lock
     */
    protected final ReentrantLock lock;

    protected final MetadataService<String> metadata;

    public ContentsWorkingSet(final MetadataService<String> metadata) {
        this.lock = new ReentrantLock();
        this.metadata = metadata;
    }

    @Override
    public void write(final String containerItemIdentifier, final Set<String> itemIdentifiers,
                      final ReloadService.Change change,
                      final EnumSet<WorkingSet.Flags> flags) {
        // The lock must be reentrant because a recursive delete calls list and write again on the
        // same thread while already holding it.
        lock.lock();
        try {
            switch(change) {
                // Content and badge changes leave membership unchanged, so nothing is written to
                // metadata.
                case changed:
                case badge:
                    break;
                default:
                    final NSDictionary add = new NSDictionary();
                    final Set<String> remove = new HashSet<>();
                    for(final String itemIdentifier : itemIdentifiers) {
                        // A container never lists itself, so its own identifier is skipped.
                        if(StringUtils.equals(containerItemIdentifier, itemIdentifier)) {
                            continue;
                        }
                        switch(change) {
                            case added:
                                log.debug("Add {} to index of {}", itemIdentifier, containerItemIdentifier);
                                add.put(itemIdentifier, new NSDictionary());
                                break;
                            // A renamed item only leaves this index. Unlike a deletion, its
                            // metadata is not purged.
                            case renamed:
                                log.debug("Delete {} from index of {}", itemIdentifier, containerItemIdentifier);
                                remove.add(itemIdentifier);
                                break;
                            case deleted:
                                // Children come from the deleted item's own index and are written
                                // as deleted under it first, so the whole subtree is removed and
                                // purged before the item itself.
                                if(flags.contains(Flags.recursive)) {
                                    // Recursively remove child items
                                    this.list(itemIdentifier).forEach(i -> this.write(
                                        itemIdentifier, i, ReloadService.Change.deleted, flags)
                                    );
                                }
                                log.debug("Delete {} from index of {}", itemIdentifier, containerItemIdentifier);
                                remove.add(itemIdentifier);
                                metadata.purge(itemIdentifier, false);
                                break;
                        }
                    }
                    log.debug("Write contents for {}", containerItemIdentifier);
                    // Example: container A with items A and B and change added skips A. It then
                    // writes one update adding B with an empty dictionary and removing nothing.
                    metadata.update(containerItemIdentifier, MetadataStorage.Key.contents, add, remove);
                    break;
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public Set<String> list(final String containerItemIdentifier) {
        lock.lock();
        try {
            final NSDictionary index = MetadataStorage.wrap(metadata.read(
                containerItemIdentifier, MetadataStorage.Key.contents
            ));
            // An empty index returns the immutable empty set. Otherwise the keys are copied into a
            // new mutable set owned by the caller.
            if(index.isEmpty()) {
                log.debug("Missing contents metadata for {}", containerItemIdentifier);
                return Collections.emptySet();
            }
            log.debug("Return {} items for item container item identifier {}",
                index.size(), containerItemIdentifier);
            return new HashSet<>(Arrays.asList(index.allKeys()));
        }
        finally {
            lock.unlock();
        }
    }
}
