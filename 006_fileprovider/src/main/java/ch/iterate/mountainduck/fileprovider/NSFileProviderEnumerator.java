/*
 * Objective-C enumerator binding that reports items page by page, or changes since a sync anchor,
 * to an observer passed by ID.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ID;

public abstract class NSFileProviderEnumerator extends NSObject {
    public abstract void enumerateItemsForObserver_startingAtPage(ID observer, NSData mayBeNullData);

    public abstract void enumerateChangesForObserver_fromSyncAnchor(ID observer, NSData anchor);

    public abstract void invalidate();
}
