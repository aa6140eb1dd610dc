/*
 * Adds a safety net around a wrapped handler. Each request method overridden here calls the
 * forwarding superclass inside a try block. If the wrapped handler throws a RuntimeException, the
 * error is logged and turned into an NSFileProviderErrorCannotSynchronize error, which is
 * delivered through that request's completion. Methods that return NSProgress then return a fresh
 * zero-unit progress, and the sync anchor query returns null. Methods not overridden here still
 * forward through the superclass with no catch, so their exceptions propagate: await, close,
 * handshake, quit, the two change notifications and performActionWith_onItemsWithIdentifiers.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Catch any runtime exception from the delegate and forward as error completion.
 */
public class RuntimeExceptionCallbackFileProviderHandler extends ProxyCallbackFileProviderHandler {
    /**
     * A single logger serves all overrides. Each failure is logged with its stack trace, so the
     * cause stays visible while the caller only sees the generic error.
     */
    private static final Logger log = LogManager.getLogger(RuntimeExceptionCallbackFileProviderHandler.class.getName());

    /**
     * Only wraps the worker; it is handed to the forwarding superclass, which every override
     * reaches through super.
     */
    public RuntimeExceptionCallbackFileProviderHandler(final CallbackFileProviderHandler worker) {
        super(worker);
    }

    @Override
    public void enumerateItemsFor_request_context_page(String containerItemIdentifier,
                                                       NSFileProviderRequest request,
                                                       final FileProviderFilesystemDelegate.InternalFileProviderEnumeratorContext completion,
                                                       NSFileProviderPage page) {
        // Only RuntimeException is caught; Errors such as OutOfMemoryError still propagate to the
        // caller.
        try {
            super.enumerateItemsFor_request_context_page(containerItemIdentifier, request, completion, page);
        }
        catch(RuntimeException e) {
            // Logging comes before finishing the completion, so the stack trace is recorded even
            // if finishing the completion throws.
            log.error("Unhandled error", e);
            // Finishes the context with no items and the generic error. The original exception's
            // type and message are not passed on; they are only logged.
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }

    @Override
    public void enumerateChangesFor_syncAnchor_context(String containerItemIdentifier, NSData syncAnchor,
                                                       FileProviderFilesystemDelegate.InternalFileProviderChangesContext completion) {
        try {
            super.enumerateChangesFor_syncAnchor_context(containerItemIdentifier, syncAnchor, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            // Change contexts take an extra moreComing flag, and false marks this error reply as
            // the last one for the request.
            completion.finish_moreComing_error(null, false, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }

    /**
     * Starting and invalidating an enumerator both use the plain completion, which receives a null
     * item alongside the error.
     */
    @Override
    public void startEnumeratorFor_completion(final String containerItemIdentifier,
                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            super.startEnumeratorFor_completion(containerItemIdentifier, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }

    @Override
    public void invalidateEnumeratorFor_completion(String containerItemIdentifier,
                                                   FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            super.invalidateEnumeratorFor_completion(containerItemIdentifier, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }

    /**
     * This query has no completion, so a failure can only be reported through the return value.
     */
    @Override
    public NSData currentSyncAnchorFor(String containerItemIdentifier) {
        try {
            return super.currentSyncAnchorFor(containerItemIdentifier);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            // On failure the result is null, and callers cannot tell this apart from a wrapped
            // handler that itself returned null.
            return null;
        }
    }

    /**
     * Looking up a single item answers a failure the same way, with a null item plus the
     * CannotSynchronize error.
     */
    @Override
    public void itemFor_completion(final String identifier, final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            super.itemFor_completion(identifier, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }

    @Override
    public NSProgress fetchContentsFor_version_request_destination_completion(final String identifier,
                                                                              final NSFileProviderItemVersion requestedVersion,
                                                                              final NSFileProviderRequest request,
                                                                              NSData destination,
                                                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            return super.fetchContentsFor_version_request_destination_completion(identifier, requestedVersion, request, destination, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
            // A progress with a total unit count of 0 is returned so the caller still receives a
            // non-null progress object, even though no transfer is running. The error itself
            // travels through the completion that was just called.
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    /**
     * Partial fetches use the same recovery as full fetches; the range and alignment play no part
     * in the error reply.
     */
    @Override
    public NSProgress fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(String itemIdentifier,
                                                                                                             NSFileProviderItemVersion requestedVersion,
                                                                                                             NSFileProviderRequest request,
                                                                                                             NSRange requestedRange,
                                                                                                             int alignment,
                                                                                                             NSData destination,
                                                                                                             FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            return super.fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(itemIdentifier, requestedVersion, request, requestedRange, alignment, destination, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    /**
     * A failed creation gives the completion no created item. As with the fetches, an empty
     * zero-unit progress is returned so the method still returns a non-null result.
     */
    @Override
    public NSProgress createItemWithBasedOn_fields_contents_options_request_completion(NSFileProviderItem itemTemplate,
                                                                                       int fields,
                                                                                       NSData data,
                                                                                       int options,
                                                                                       NSFileProviderRequest request,
                                                                                       FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            return super.createItemWithBasedOn_fields_contents_options_request_completion(itemTemplate, fields, data, options, request, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    /**
     * Modification follows the same pattern. The item passed in is not echoed back in the error
     * reply; the completion receives null.
     */
    @Override
    public NSProgress modifyItem_baseVersion_changedFields_contents_options_request_completion(FileProviderFilesystemDelegate.InternalFileProviderItem item,
                                                                                               NSFileProviderItemVersion baseVersion,
                                                                                               int changedFields,
                                                                                               NSData data,
                                                                                               int options,
                                                                                               NSFileProviderRequest request,
                                                                                               FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            return super.modifyItem_baseVersion_changedFields_contents_options_request_completion(item, baseVersion, changedFields, data, options, request, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    @Override
    public void deleteItemWith_baseVersion_options_request_completion(String identifier,
                                                                      NSFileProviderItemVersion version,
                                                                      int options,
                                                                      NSFileProviderRequest request,
                                                                      FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        try {
            super.deleteItemWith_baseVersion_options_request_completion(identifier, version, options, request, completion);
        }
        catch(RuntimeException e) {
            log.error("Unhandled error", e);
            completion.finish_error(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
        }
    }
}
