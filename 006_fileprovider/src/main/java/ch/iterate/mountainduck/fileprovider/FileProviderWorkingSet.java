/*
 * Keeps at most one pending reload change per item identifier in metadata storage, under one fixed
 * container key and the workingset metadata key, so queued changes persist between calls.
 * queue(id, change) merges a new change into the stored dictionary by a precedence rule. queue()
 * reads every entry back as a Change value. The two cancel methods drop an entry, either
 * unconditionally or only while it still holds an expected change. Every method holds the
 * inherited lock across its read and its write, so a check and the update that follows it cannot
 * interleave with another thread.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.iterate.mountainduck.fs.ContentsWorkingSet;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderWorkingSet extends ContentsWorkingSet {
    private static final Logger log = LogManager.getLogger(FileProviderWorkingSet.class.getName());

    public FileProviderWorkingSet(final MetadataService<String> metadata) {
        super(metadata);
    }

    /**
     * For example, with badge pending for an item, a later changed replaces it, but a badge
     * arriving after that is dropped and changed stays stored.
     */
    public void queue(final String itemIdentifier, ReloadService.Change change) {
        lock.lock();
        try {
            final NSDictionary pending = MetadataStorage.wrap(
                    metadata.read("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset));
            // A pending change is only overwritten by a change other than badge, or by changed when badge is pending
            if(pending.containsKey(itemIdentifier)) {
                if(ReloadService.Change.badge == change) {
                    log.warn("Skip writing change {} for {}", change, itemIdentifier);
                    return;
                }
                else if(ReloadService.Change.changed == change) {
                    // valueOf throws IllegalArgumentException if the stored string is not the name
                    // of a Change constant.
                    if(ReloadService.Change.badge != ReloadService.Change.valueOf(pending.get(itemIdentifier).toString())) {
                        log.warn("Skip writing change {} for {}", change, itemIdentifier);
                        return;
                    }
                }
            }
            // Only the new entry is passed to update, with an empty collection where cancel passes
            // the identifier being cleared.
            final NSDictionary dict = new NSDictionary();
            log.debug("Flag {} for {} in working set", itemIdentifier, change);
            dict.put(itemIdentifier, change.name());
            metadata.update("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset,
                    dict, Collections.emptySet());
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * @return Read pending working set items from storage
     */
    public Map<String, ReloadService.Change> queue() {
        lock.lock();
        try {
            // A new map is built on each call, so callers may change it without affecting what is
            // stored.
            final Map<String, ReloadService.Change> changes = new HashMap<>();
            final NSDictionary dict = MetadataStorage.wrap(
                    metadata.read("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset));
            for(Map.Entry<String, NSObject> entry : dict.entrySet()) {
                // A stored value that is not a Change name makes valueOf throw, which aborts the
                // whole read rather than skipping that entry.
                changes.put(entry.getKey(), ReloadService.Change.valueOf(entry.getValue().toString()));
            }
            log.debug("Found {} pending changes for working set in metadata", changes.size());
            return changes;
        }
        finally {
            lock.unlock();
        }
    }

    public void cancel(final String itemIdentifier) {
        lock.lock();
        try {
            final NSDictionary dict = MetadataStorage.wrap(
                    metadata.read("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset));
            log.debug("Clear pending changes in working set for item identifier {}", itemIdentifier);
            // Writing only when the identifier is present avoids a storage update for items that
            // have nothing pending.
            if(dict.containsKey(itemIdentifier)) {
                metadata.update("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset,
                        new NSDictionary(), Collections.singleton(itemIdentifier));
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Clears an item's entry only while it still holds expected. A change queued after the caller
     * read the old one is therefore kept when the caller finishes handling the old one.
     */
    public void cancel(final String itemIdentifier, final ReloadService.Change expected) {
        lock.lock();
        try {
            final NSDictionary dict = MetadataStorage.wrap(
                    metadata.read("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset));
            final NSObject current = dict.get(itemIdentifier);
            if(null == current) {
                return;
            }
            // Names are compared as strings, so a stored value that is not a Change name is simply
            // kept here instead of throwing.
            if(!expected.name().equals(current.toString())) {
                log.debug("Keep pending change {} for {} superseding change {}", current, itemIdentifier, expected);
                return;
            }
            log.debug("Clear pending change {} in working set for item identifier {}", expected, itemIdentifier);
            metadata.update("NSFileProviderWorkingSetContainerItemIdentifier", MetadataStorage.Key.workingset,
                    new NSDictionary(), Collections.singleton(itemIdentifier));
        }
        finally {
            lock.unlock();
        }
    }
}
