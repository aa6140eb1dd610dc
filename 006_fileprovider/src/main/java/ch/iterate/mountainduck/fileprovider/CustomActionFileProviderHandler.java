/*
 * Declares one callback that runs a named action on the given item identifiers and returns an
 * NSFileProviderError.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;

public interface CustomActionFileProviderHandler {
    NSFileProviderError performActionWith_onItemsWithIdentifiers(String action, NSArray itemIdentifiers);
}
