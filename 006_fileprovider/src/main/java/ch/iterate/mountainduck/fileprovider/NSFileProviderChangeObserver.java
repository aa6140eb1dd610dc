package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;

import org.rococoa.cocoa.foundation.NSError;

public interface NSFileProviderChangeObserver {

    void didDeleteItemsWithIdentifiers(NSArray itemIdentifiers);

    void didUpdateItems(NSArray updatedItems);

    void finishEnumeratingChangesUpToSyncAnchor_moreComing(NSData anchor, boolean more);

    void finishEnumeratingWithError(NSError error);

    /*
     * The suggested number of changes that the observer can process in one
     * batch. A smaller batch size could mean more round-trips between the
     * system and the FileProvider extension, thus getting work done more slowly.
     *
     * A larger batch size could force the extension to do more work in-memory
     * at or near peak load. This could greatly increase its memory overhead.
     */
    int suggestedBatchSize();
}
