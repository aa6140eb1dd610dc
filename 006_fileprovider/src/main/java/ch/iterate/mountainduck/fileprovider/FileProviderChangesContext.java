package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.core.exception.NotfoundException;

public interface FileProviderChangesContext {
    /**
     * Notify about updated item
     */
    void updated(final FileProviderFilesystemDelegate.InternalFileProviderItem item) throws NotfoundException;

    /**
     * Notify about deleted item
     */
    void deleted(final String itemIdentifier);

    /**
     * Finish enumeration of changes
     *
     * @param anchor     Sync anchor
     * @param morecoming Work pending
     * @param error      Error
     */
    void finish_moreComing_error(final NSData anchor, final boolean morecoming, final NSFileProviderError error);

    /**
     * @return Suggested number of items in a changes enumeration page
     */
    int suggestedBatchSize();
}
