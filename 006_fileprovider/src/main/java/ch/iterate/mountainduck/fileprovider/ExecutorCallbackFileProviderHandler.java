/*
 * Runs most file provider calls on a dedicated thread pool, passing them to a wrapped handler
 * while the calling thread blocks until the delegated call returns. wrap submits each call and
 * waits on its future. If the pool rejects the task, or the call fails or is interrupted, wrap
 * finishes the given completion with a canceled-connection error and returns null instead of
 * throwing. Enumeration calls adapt that error callback to their enumerator context, while
 * lifecycle, sync anchor, change notification and action calls go straight to the wrapped handler
 * on the caller's thread. close closes the wrapped handler before shutting the pool down.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.DefaultThreadPool;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutorCallbackFileProviderHandler extends Proxy implements CallbackFileProviderHandler {
    private static final Logger log = LogManager.getLogger(ExecutorCallbackFileProviderHandler.class.getName());

    /**
     * Receives every call, either directly or from a pool thread inside wrap.
     */
    private final CallbackFileProviderHandler proxy;
    /**
     * Dedicated executor for delegating calls to proxy
     */
    private final ThreadPool executor;
    /**
     * Turns the ConnectionCanceledException built in wrap into the error handed to a completion
     * for the given item.
     */
    private final FileProviderErrorMapper errors;

    /**
     * The pool size comes from the bookmark's fs.pool.threads host preference, so it can differ
     * between bookmarks; the pool is created with maximum priority and logs uncaught exceptions.
     */
    public ExecutorCallbackFileProviderHandler(final Host bookmark, final CallbackFileProviderHandler proxy) {
        this.proxy = proxy;
        executor = new DefaultThreadPool("fileprovider-handler", HostPreferencesFactory.get(bookmark).getInteger("fs.pool.threads"),
                ThreadPool.Priority.max, new LoggingUncaughtExceptionHandler());
        errors = new FileProviderErrorMapper();
    }

    /**
     * method is used only in log messages and itemIdentifier only for the error. The result is
     * whatever the operation returns, which is null for handler methods without a return value and
     * also null when wrap reports a failure.
     */
    private NSProgress wrap(final Callable<NSProgress> operation, final String method, final String itemIdentifier,
                            final FileProviderFilesystemDelegate.FileProviderCompletionCallback completion) {
        // Captured before submission so the pool thread can log which thread the call came from.
        final String thread = Thread.currentThread().getName();
        log.debug("Submit operation for {}", method);
        Future<NSProgress> future;
        try {
            // Exceptions thrown by the operation are kept in the future and surface as
            // ExecutionException from get below.
            future = executor.execute(() -> {
                log.debug("Delegating operation {} from thread {}", method, thread);
                return operation.call();
            });
        }
        catch(RejectedExecutionException e) {
            // The pool refuses new tasks, as after close; the wrapped handler is then never called
            // and the caller learns of it only through completion.
            log.error("Executor already shut down. Unhandled failure in handler", e);
            completion.finish(null, errors.toError(itemIdentifier, new ConnectionCanceledException(e)));
            return null;
        }
        try {
            // Blocks the calling thread until the pool thread finishes the delegated call, so
            // callers see the same synchronous behaviour as calling the handler directly.
            return future.get();
        }
        catch(InterruptedException | ExecutionException e) {
            if(e instanceof InterruptedException) {
                // Sets again the interrupt flag that was cleared when InterruptedException was
                // thrown, so code further up the caller's stack can still see the interruption.
                Thread.currentThread().interrupt();
            }
            log.error("Unhandled failure in handler", e);
            // Both causes are reported the same way, wrapped in ConnectionCanceledException, with
            // no item passed to completion.
            completion.finish(null, errors.toError(itemIdentifier, new ConnectionCanceledException(e)));
            return null;
        }
    }

    @Override
    public void close() {
        proxy.close();
        // Shutdown executor after closing proxy
        log.debug("Shutdown executor {}", executor);
        // Once shut down, later calls through wrap are rejected and reported to their completion
        // as canceled instead of reaching the closed handler.
        executor.shutdown(true);
    }

    @Override
    public void await(final Await state) {
        // await, handshake and quit bypass the pool and run on the caller's thread.
        proxy.await(state);
    }

    @Override
    public void handshake() {
        proxy.handshake();
    }

    @Override
    public void quit() {
        proxy.quit();
    }

    @Override
    public void enumerateItemsFor_request_context_page(final String containerItemIdentifier,
                                                       final NSFileProviderRequest request,
                                                       final FileProviderFilesystemDelegate.InternalFileProviderEnumeratorContext enumerator,
                                                       final NSFileProviderPage page) {
        // The enumeration context has no completion of its own, so an adapter callback is passed
        // to wrap. The anonymous Object subclass gives, by reflection, the name of this enclosing
        // method for logging, a pattern every wrapped method below repeats.
        this.wrap(() -> {
            proxy.enumerateItemsFor_request_context_page(containerItemIdentifier, request, enumerator, page);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), containerItemIdentifier, new FileProviderFilesystemDelegate.FileProviderCompletionCallback() {
            @Override
            public void finish_error(final FileProviderFilesystemDelegate.InternalFileProviderItem anItem, final NSFileProviderError anError) {
                // The item from wrap's failure is dropped; the enumerator ends with just the
                // error.
                enumerator.finish_error(null, anError);
            }
        });
    }

    @Override
    public void enumerateChangesFor_syncAnchor_context(final String containerItemIdentifier, final NSData syncAnchor,
                                                       final FileProviderFilesystemDelegate.InternalFileProviderChangesContext enumerator) {
        this.wrap(() -> {
            proxy.enumerateChangesFor_syncAnchor_context(containerItemIdentifier, syncAnchor, enumerator);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), containerItemIdentifier, new FileProviderFilesystemDelegate.FileProviderCompletionCallback() {
            @Override
            public void finish_error(final FileProviderFilesystemDelegate.InternalFileProviderItem anItem, final NSFileProviderError anError) {
                // moreComing is false, so the change enumeration ends at this error.
                enumerator.finish_moreComing_error(null, false, anError);
            }
        });
    }

    @Override
    public void startEnumeratorFor_completion(final String itemIdentifier,
                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        // The handler's own completion serves as the failure callback, so a rejected or failed
        // delegation finishes it with a canceled error.
        this.wrap(() -> {
            proxy.startEnumeratorFor_completion(itemIdentifier, completion);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public void invalidateEnumeratorFor_completion(final String itemIdentifier,
                                                   final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        this.wrap(() -> {
            proxy.invalidateEnumeratorFor_completion(itemIdentifier, completion);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public NSData currentSyncAnchorFor(final String containerItemIdentifier) {
        // Returns synchronously on the caller's thread, bypassing the pool.
        return proxy.currentSyncAnchorFor(containerItemIdentifier);
    }

    @Override
    public void itemFor_completion(final String itemIdentifier,
                                   final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        this.wrap(() -> {
            proxy.itemFor_completion(itemIdentifier, completion);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public NSProgress fetchContentsFor_version_request_destination_completion(final String itemIdentifier,
                                                                              final NSFileProviderItemVersion requestedVersion,
                                                                              final NSFileProviderRequest options,
                                                                              final NSData fileHandleURLBookmark,
                                                                              final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        // Returns the wrapped handler's NSProgress, or null when wrap reports a failure through
        // completion.
        return this.wrap(() -> proxy.fetchContentsFor_version_request_destination_completion(itemIdentifier, requestedVersion, options, fileHandleURLBookmark, completion),
                new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public NSProgress fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(final String itemIdentifier,
                                                                                                             final NSFileProviderItemVersion requestedVersion,
                                                                                                             final NSFileProviderRequest options,
                                                                                                             final NSRange minimalRange,
                                                                                                             final int aligningTo,
                                                                                                             final NSData fileHandleURLBookmark,
                                                                                                             final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        // Works as the full fetch does; the range and alignment pass through unchanged to the
        // wrapped handler.
        return this.wrap(() -> proxy.fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(itemIdentifier, requestedVersion, options, minimalRange, aligningTo, fileHandleURLBookmark, completion),
                new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public NSProgress createItemWithBasedOn_fields_contents_options_request_completion(final NSFileProviderItem itemTemplate,
                                                                                      final int fields,
                                                                                      final NSData fileHandleURLBookmark,
                                                                                      final int options,
                                                                                      final NSFileProviderRequest request,
                                                                                      final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        // The item identifier used for error reporting is read from the template on the calling
        // thread, before the task is submitted.
        return this.wrap(() -> proxy.createItemWithBasedOn_fields_contents_options_request_completion(
                        itemTemplate, fields, fileHandleURLBookmark, options, request, completion),
                new Object() {}.getClass().getEnclosingMethod().getName(), itemTemplate.itemIdentifier(), completion
        );
    }

    @Override
    public NSProgress modifyItem_baseVersion_changedFields_contents_options_request_completion(final FileProviderFilesystemDelegate.InternalFileProviderItem item,
                                                                                               final NSFileProviderItemVersion baseVersion,
                                                                                               final int changedFields,
                                                                                               final NSData fileHandleURLBookmark,
                                                                                               final int options,
                                                                                               final NSFileProviderRequest request,
                                                                                               final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {

        // As with creation, the identifier for errors comes from the item on the calling thread.
        return this.wrap(() -> proxy.modifyItem_baseVersion_changedFields_contents_options_request_completion(
                        item, baseVersion, changedFields, fileHandleURLBookmark, options, request, completion),
                new Object() {}.getClass().getEnclosingMethod().getName(), item.itemIdentifier(), completion
        );
    }

    @Override
    public void deleteItemWith_baseVersion_options_request_completion(final String itemIdentifier,
                                                                      final NSFileProviderItemVersion baseVersion,
                                                                      final int options,
                                                                      final NSFileProviderRequest request,
                                                                      final FileProviderFilesystemDelegate.InternalFileProviderCompletion completion) {
        // Deletion returns nothing, so the callable yields null and only a failure is visible,
        // through completion.
        this.wrap(() -> {
            proxy.deleteItemWith_baseVersion_options_request_completion(
                    itemIdentifier, baseVersion, options, request, completion);
            return null;
        }, new Object() {}.getClass().getEnclosingMethod().getName(), itemIdentifier, completion);
    }

    @Override
    public void materializedItemsDidChange() {
        // Change notifications are passed on at once on the caller's thread, without the pool.
        proxy.materializedItemsDidChange();
    }

    @Override
    public void pendingItemsDidChange() {
        proxy.pendingItemsDidChange();
    }

    @Override
    public NSFileProviderError performActionWith_onItemsWithIdentifiers(final String actionIdentifier,
                                                                final NSArray itemIdentifiers) {
        // Runs directly and returns the wrapped handler's error result synchronously; failures
        // here are not converted by wrap.
        return proxy.performActionWith_onItemsWithIdentifiers(actionIdentifier, itemIdentifiers);
    }
}
