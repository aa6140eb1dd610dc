/*
 * Receives paged change enumeration results from the system, turning deleted identifiers into
 * strings and updated objects into items, and hands each page to the listener. On each finish call
 * it stores the received sync anchor in base64 in metadata under the root container identifier.
 * The listener's completion callback runs only once no more pages are pending. Enumeration errors
 * are only logged.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSError;

/**
 * Listener for enumeration and callback for materialized and evicted items
 */
public class FileProviderMaterializationEnumerationObserver extends Proxy implements NSFileProviderChangeObserver {
    private static final Logger log = LogManager.getLogger(FileProviderMaterializationEnumerationObserver.class.getName());

    private final MetadataService<String> metadata;
    private final Listener listener;

    public FileProviderMaterializationEnumerationObserver(final MetadataService<String> metadata, final Listener listener) {
        this.metadata = metadata;
        this.listener = listener;
    }

    @Override
    public int suggestedBatchSize() {
        // Suggests pages of 200 items.
        return 200;
    }

    /**
     * Called once for each page of results from an enumeration operation.
     */
    @Override
    public void didDeleteItemsWithIdentifiers(final NSArray deletedItemIdentifiers) {
        // Each element becomes a string through String.valueOf. The listener receives the list
        // even when the page is empty.
        final NSEnumerator enumerator = deletedItemIdentifiers.objectEnumerator();
        final List<String> identifiers = new ArrayList<String>();
        NSObject next;
        while(((next = enumerator.nextObject())) != null) {
            identifiers.add(String.valueOf(next));
        }
        listener.didEvictItems(identifiers);
    }

    /**
     * Called once for each page of results from an enumeration operation.
     */
    @Override
    public void didUpdateItems(final NSArray updatedItems) {
        final NSEnumerator enumerator = updatedItems.objectEnumerator();
        final List<NSFileProviderItem> items = new ArrayList<NSFileProviderItem>();
        NSObject next;
        while(((next = enumerator.nextObject())) != null) {
            // The cast re-types the proxy as an item interface without checking what the object
            // is.
            final NSFileProviderItem item = Rococoa.cast(next, NSFileProviderItem.class);
            log.debug("Received item {}", item);
            items.add(item);
        }
        listener.didMaterializeItems(items);
    }

    @Override
    public void finishEnumeratingChangesUpToSyncAnchor_moreComing(final NSData anchor, final boolean moreComing) {
        log.debug("finishEnumeratingChangesUpToSyncAnchor: {}", anchor);
        // The dictionary holds one entry, keyed by the key name, with the base64 anchor as its
        // value. It is written on intermediate pages too, so the stored anchor is the latest one
        // received.
        final NSDictionary dict = new NSDictionary();
        dict.put(MetadataStorage.Key.fp_anchor_materialized.name(), anchor.base64Encoding());
        metadata.write("NSFileProviderRootContainerItemIdentifier", MetadataStorage.Key.fp_anchor_materialized,
                dict);
        if(!moreComing) {
            // Called once all changes have been received
            log.debug("Finished enumerating changes up to anchor {}", anchor);
            listener.finishWithPage(anchor);
        }
    }

    @Override
    public void finishEnumeratingWithError(NSError error) {
        // fromError maps a null error to an exception, so this line still logs. The listener is
        // not notified, so finishWithPage does not run and the indexer status is not refreshed on
        // this path.
        log.error("Did finish enumerating with error {}", FileProviderErrorMapper.fromError(error).toString());
    }

    /**
     * Receives each page of materialized items and evicted identifiers, and a final callback with
     * the last anchor.
     */
    public interface Listener {
        void didMaterializeItems(List<NSFileProviderItem> items);

        void didEvictItems(List<String> identifiers);

        void finishWithPage(NSData data);
    }
}
