/*
 * Callbacks that receive enumerated items in batches, then end the enumeration with a possibly
 * null next page or an error.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;

import org.rococoa.cocoa.foundation.NSError;

public interface NSFileProviderEnumerationObserver {

    void didEnumerateItems(NSArray updatedItems);

    void finishEnumeratingUpToPage(NSData mayBeNull);

    void finishEnumeratingWithError(NSError error);
}
