/*
 * Declares the callbacks a file provider backend must serve: paging through a container's items,
 * listing changes since a sync anchor, starting and invalidating enumerators, looking up one item,
 * fetching whole or partial contents, and creating, modifying and deleting items. Methods that
 * take a context or completion report their outcome through it rather than through a return value.
 * The transfer and mutation methods also return an NSProgress, and currentSyncAnchorFor returns
 * the anchor directly. Custom actions come from the extended interface.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;

public interface CallbackFileProviderHandler extends CustomActionFileProviderHandler {

    /**
     * Empty by default, so a handler with nothing to release need not override it.
     */
    default void close() {

    }

    /**
     * The two states a caller can name when calling await.
     */
    enum Await {
        launch,
        quit,
    }

    /**
     * A no-op by default, so it returns at once whatever state is passed.
     */
    default void await(Await state) {
    }

    void handshake();

    void quit();

    void enumerateItemsFor_request_context_page(String containerItemIdentifier, NSFileProviderRequest request,
                                                final FileProviderFilesystemDelegate.InternalFileProviderEnumeratorContext context, final NSFileProviderPage page);

    void enumerateChangesFor_syncAnchor_context(String containerItemIdentifier, NSData syncAnchor,
                                                FileProviderFilesystemDelegate.InternalFileProviderChangesContext context);

    void startEnumeratorFor_completion(String containerItemIdentifier, FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    void invalidateEnumeratorFor_completion(String containerItemIdentifier, FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    /**
     * The only enumeration call that answers synchronously instead of through a context or
     * completion.
     */
    NSData currentSyncAnchorFor(String containerItemIdentifier);

    void itemFor_completion(String itemIdentifier, FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    NSProgress fetchContentsFor_version_request_destination_completion(String itemIdentifier, NSFileProviderItemVersion version,
                                                                       NSFileProviderRequest request, NSData destination, FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    /**
     * Unlike the full fetch, it gets the smallest byte range needed plus an alignment; the
     * implementation decides how far the range is widened.
     */
    NSProgress fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(String itemIdentifier,
                                                                                                      NSFileProviderItemVersion requestedVersion, NSFileProviderRequest request,
                                                                                                      NSRange minimalRange, int alignment, NSData destination, FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    NSProgress createItemWithBasedOn_fields_contents_options_request_completion(NSFileProviderItem itemTemplate,
                                                                                int methodFields, NSData url, int options, NSFileProviderRequest request,
                                                                                FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    NSProgress modifyItem_baseVersion_changedFields_contents_options_request_completion(
            FileProviderFilesystemDelegate.InternalFileProviderItem item, NSFileProviderItemVersion version,
                                                                                        int changedFields, NSData contents, int options, NSFileProviderRequest request,
                                                                                        FileProviderFilesystemDelegate.InternalFileProviderCompletion completion);

    /**
     * The first argument is the identifier of the item to delete, despite being called name, and
     * the outcome goes through callback.
     */
    void deleteItemWith_baseVersion_options_request_completion(String name, NSFileProviderItemVersion version,
                                                               int options, NSFileProviderRequest request, FileProviderFilesystemDelegate.InternalFileProviderCompletion callback);

    void materializedItemsDidChange();

    void pendingItemsDidChange();
}
