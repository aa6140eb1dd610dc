/*
 * Wraps another CallbackFileProviderHandler and passes every interface call straight through to it
 * with the same arguments, returning whatever the wrapped handler returns. Nothing is added,
 * caught or reordered, so an instance of this class on its own behaves exactly like the handler it
 * holds. Subclasses override single methods, do their own work before or after calling super, and
 * reach the wrapped handler that way. Methods they leave alone keep this plain forwarding. The
 * wrapped handler is fixed at construction and shared by every call.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;

/**
 * Forwards calls to an embedded handler for handling. Helpful to implement handler middleware.
 */
public class ProxyCallbackFileProviderHandler implements CallbackFileProviderHandler {

    /**
     * The handler that receives every call. It is final, so the chain set up at construction
     * cannot change later, and close and quit reach it only through the forwarding below, so this
     * wrapper has no lifecycle of its own.
     */
    private final CallbackFileProviderHandler proxy;

    /**
     * The worker is stored without a null check, so a null worker only shows up as a
     * NullPointerException on the first forwarded call.
     */
    public ProxyCallbackFileProviderHandler(final CallbackFileProviderHandler worker) {
        this.proxy = worker;
    }

    /**
     * Lifecycle calls (await, close, handshake, quit) are forwarded unchanged. No state is kept
     * here, so any rules about their order are those of the wrapped handler.
     */
    @Override
    public void await(Await state) {
        proxy.await(state);
    }

    @Override
    public void close() {
        proxy.close();
    }

    @Override
    public void handshake() {
        proxy.handshake();
    }

    @Override
    public void quit() {
        proxy.quit();
    }

    /**
     * The completion context is passed on as it is, so only the wrapped handler decides when and
     * how the enumeration is finished; this wrapper never calls it.
     */
    @Override
    public void enumerateItemsFor_request_context_page(String containerItemIdentifier,
                                                       NSFileProviderRequest request,
                                                       final FileProviderFilesystemDelegate.InternalFileProviderEnumeratorContext completion,
                                                       NSFileProviderPage page) {
        proxy.enumerateItemsFor_request_context_page(containerItemIdentifier, request, completion, page);
    }

    /**
     * Change enumeration from a sync anchor is forwarded with the same context object, and the
     * anchor bytes are not read here.
     */
    @Override
    public void enumerateChangesFor_syncAnchor_context(String containerItemIdentifier, NSData syncAnchor,
                                                       FileProviderFilesystemDelegate.InternalFileProviderChangesContext completion) {
        proxy.enumerateChangesFor_syncAnchor_context(containerItemIdentifier, syncAnchor, completion);
    }

    @Override
    public void startEnumeratorFor_completion(final String containerItemIdentifier,
                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        proxy.startEnumeratorFor_completion(containerItemIdentifier, completion);
    }

    @Override
    public void invalidateEnumeratorFor_completion(String containerItemIdentifier,
                                                   FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        proxy.invalidateEnumeratorFor_completion(containerItemIdentifier, completion);
    }

    /**
     * Returns the wrapped handler's anchor unchanged, including a null if that is what it returns.
     */
    @Override
    public NSData currentSyncAnchorFor(String containerItemIdentifier) {
        return proxy.currentSyncAnchorFor(containerItemIdentifier);
    }

    @Override
    public void itemFor_completion(final String identifier, final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        proxy.itemFor_completion(identifier, completion);
    }

    /**
     * The returned progress is the wrapped handler's own object, so anyone who cancels or observes
     * it acts directly on the wrapped handler's transfer.
     */
    @Override
    public NSProgress fetchContentsFor_version_request_destination_completion(final String identifier,
                                                                              final NSFileProviderItemVersion requestedVersion,
                                                                              final NSFileProviderRequest request,
                                                                              NSData destination,
                                                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        return proxy.fetchContentsFor_version_request_destination_completion(identifier, requestedVersion, request, destination, completion);
    }

    /**
     * The range and alignment are forwarded without checks; this layer does no range arithmetic of
     * its own.
     */
    @Override
    public NSProgress fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(String itemIdentifier,
                                                                                                             NSFileProviderItemVersion requestedVersion,
                                                                                                             NSFileProviderRequest request,
                                                                                                             NSRange requestedRange,
                                                                                                             int alignment,
                                                                                                             NSData destination,
                                                                                                             FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        return proxy.fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(itemIdentifier, requestedVersion, request, requestedRange, alignment, destination, completion);
    }

    /**
     * The field and option values are passed through as raw int bit masks and are not read here.
     */
    @Override
    public NSProgress createItemWithBasedOn_fields_contents_options_request_completion(NSFileProviderItem itemTemplate,
                                                                                       int fields,
                                                                                       NSData data,
                                                                                       int options,
                                                                                       NSFileProviderRequest request,
                                                                                       FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        return proxy.createItemWithBasedOn_fields_contents_options_request_completion(itemTemplate, fields, data, options, request, completion);
    }

    /**
     * The changed-field mask and the base version reach the wrapped handler untouched; this layer
     * makes no decision based on them.
     */
    @Override
    public NSProgress modifyItem_baseVersion_changedFields_contents_options_request_completion(FileProviderFilesystemDelegate.InternalFileProviderItem item,
                                                                                               NSFileProviderItemVersion baseVersion,
                                                                                               int changedFields,
                                                                                               NSData data,
                                                                                               int options,
                                                                                               NSFileProviderRequest request,
                                                                                               FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        return proxy.modifyItem_baseVersion_changedFields_contents_options_request_completion(item, baseVersion, changedFields, data, options, request, completion);
    }

    /**
     * Deletion returns no progress, so the completion that the wrapped handler calls is its only
     * way to report the outcome.
     */
    @Override
    public void deleteItemWith_baseVersion_options_request_completion(String identifier,
                                                                      NSFileProviderItemVersion version,
                                                                      int options,
                                                                      NSFileProviderRequest request,
                                                                      FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        proxy.deleteItemWith_baseVersion_options_request_completion(identifier, version, options, request, completion);
    }

    /**
     * These notifications carry no arguments or result. Forwarding them keeps the wrapped handler
     * informed even when a subclass only overrides the request methods.
     */
    @Override
    public void materializedItemsDidChange() {
        proxy.materializedItemsDidChange();
    }

    @Override
    public void pendingItemsDidChange() {
        proxy.pendingItemsDidChange();
    }

    /**
     * Returns the wrapped handler's error object directly; a subclass that wants to map failures
     * must override this method as well.
     */
    @Override
    public NSFileProviderError performActionWith_onItemsWithIdentifiers(String action, NSArray itemIDs) {
        return proxy.performActionWith_onItemsWithIdentifiers(action, itemIDs);
    }
}
