/*
 * Bridges Java to a native Objective-C class loaded from the xpcfileprovider library that wraps
 * the system NSFileProviderManager for one domain. Each instance keeps the manager and domain set
 * by create. The wrappers that take a completion handler forward to abstract native selectors with
 * the stored manager as first argument, while static methods call class selectors through CLASS.
 * Asynchronous replies arrive through a completion handler ID. sync builds a latch-backed handler,
 * keeps it in pending until native code calls didFinish_withError, and lets the caller block in
 * await, which maps an NSError to a BackgroundException.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.library.Native;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.BackgroundActionState;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.ObjCClass;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSError;

public abstract class CallbackFileProviderManager extends NSObject {
    private static final Logger log = LogManager.getLogger(CallbackFileProviderManager.class.getName());

    static {
        Native.load("xpcfileprovider");
    }

    /**
     * Set by withProxy; every instance wrapper passes or dereferences it, so it must be set before
     * any of them is used.
     */
    private NSFileProviderManager manager;

    private NSFileProviderDomain domain;

    /**
     * Rococoa proxy for the class-level selectors declared in _Class.
     */
    private static final _Class CLASS = Rococoa.createClass("CallbackFileProviderManager", _Class.class);

    /**
     * Runs the native alloc and init first, then stores the manager and domain on the object that
     * init returned.
     */
    public static CallbackFileProviderManager create(NSFileProviderManager proxy, NSFileProviderDomain domain) {
        return CLASS.alloc().init().withProxy(proxy).withDomain(domain);
    }

    public static void remove(NSFileProviderDomain domain, final ID completionHandler) {
        CLASS.remove_completionHandler(domain, completionHandler);
    }

    /**
     * mode is passed through unchanged; its meaning is decided on the native side.
     */
    public static void remove(NSFileProviderDomain domain, int mode, final ID completionHandler) {
        CLASS.remove_mode_completionHandler(domain, mode, completionHandler);
    }

    public NSFileProviderDomain domain() {
        return domain;
    }

    public static void list(final ID completionHandler) {
        CLASS.list(completionHandler);
    }

    public static void getIdentifierForUserVisibleFile(NSURL fileUrl, final ID completionHandler) {
        CLASS.getIdentifierForUserVisibleFile_completionHandler(fileUrl, completionHandler);
    }

    public abstract CallbackFileProviderManager init();

    /**
     * Public, unlike withDomain, so the manager can be replaced after creation while the domain
     * stays as create set it.
     */
    public CallbackFileProviderManager withProxy(NSFileProviderManager manager) {
        this.manager = manager;
        return this;
    }

    private CallbackFileProviderManager withDomain(NSFileProviderDomain domain) {
        this.domain = domain;
        return this;
    }

    public void reconnect(final ID completionHandler) {
        this.reconnect_completionHandler(manager, completionHandler);
    }

    /**
     * Abstract methods with selector-style names are implemented by the native class; Rococoa maps
     * each underscore to a selector colon.
     */
    public abstract void reconnect_completionHandler(NSFileProviderManager manager, final ID completionHandler);

    public void getFileProviderServices(NSURL itemUrl, final ID completionHandler) {
        this.getFileProviderServices_at_completionHandler(manager, itemUrl, completionHandler);
    }

    public abstract void getFileProviderServices_at_completionHandler(NSFileProviderManager manager, NSURL itemUrl, final ID completionHandler);

    public void getFileProviderConnection(NSFileProviderService service, final ID completionHandler, final ID interruptionHandler, final ID exportedObject) {
        this.getFileProviderConnection_service_completionHandler_interruptionHandler_exportedObject(
                manager, service, completionHandler, interruptionHandler, exportedObject);
    }

    public abstract void getFileProviderConnection_service_completionHandler_interruptionHandler_exportedObject(
            NSFileProviderManager manager, NSFileProviderService service, final ID completionHandler, final ID interruptionHandler, final ID exportedObject);

    /**
     * The reason and options go to the native side unchanged.
     */
    public void disconnect(final String localizedReason, final int options, final ID completionHandler) {
        log.debug("Disconnect with completion handler {}", completionHandler);
        this.disconnect_reason_options_completionHandler(manager, localizedReason, options, completionHandler);
    }

    public abstract void disconnect_reason_options_completionHandler(NSFileProviderManager manager,
                                                                     final String localizedReason, final int options, final ID completionHandler);

    public void reimportItemsBelowItem(final String containerItemIdentifier, final ID completionHandler) {
        this.reimportItemsBelowItem_identifier_completionHandler(manager, containerItemIdentifier, completionHandler);
    }

    public abstract void reimportItemsBelowItem_identifier_completionHandler(NSFileProviderManager manager,
                                                                             final String itemIdentifier, final ID completionHandler);

    public void evictItemWithIdentifier(final String itemIdentifier, final ID completionHandler) {
        this.evictItem_identifier_completionHandler(manager, itemIdentifier, completionHandler);
    }

    public abstract void evictItem_identifier_completionHandler(NSFileProviderManager manager,
                                                                final String itemIdentifier, final ID completionHandler);

    /**
     * The range is forwarded as given; the native side decides how much of the item to download.
     */
    public void requestDownloadForItemWithIdentifier(final String itemIdentifier, NSRange rangeToMaterialize,
                                                     final ID completionHandler) {
        this.requestDownloadForItemWithIdentifier_identifier_requestedRange_completionHandler(manager,
                itemIdentifier, rangeToMaterialize, completionHandler);
    }

    public abstract void requestDownloadForItemWithIdentifier_identifier_requestedRange_completionHandler(
            NSFileProviderManager manager, final String itemIdentifier, NSRange rangeToMaterialize,
            final ID completionHandler);

    public void signalErrorResolved(final NSFileProviderError error, final ID completionHandler) {
        log.debug("Signal error resolved with completion handler {}", completionHandler);
        this.signalErrorResolved_error_completionHandler(manager, error, completionHandler);
    }

    public abstract void signalErrorResolved_error_completionHandler(NSFileProviderManager manager,
                                                                     final NSFileProviderError error, final ID completionHandler);

    public void signalEnumeratorForContainer(String containerItemIdentifier, final ID completionHandler) {
        log.debug("Signal enumerator for item {} with completion handler {}", containerItemIdentifier, completionHandler);
        this.signalEnumeratorForContainer_identifier_completionHandler(manager, containerItemIdentifier, completionHandler);
    }

    public abstract void signalEnumeratorForContainer_identifier_completionHandler(NSFileProviderManager manager,
                                                                                   final String containerItemIdentifier, final ID completionHandler);

    public void waitForChangesOnItemsBelowItem(final String containerItemIdentifier, final ID completionHandler) {
        log.debug("Wait for changes below item {} with completion handler {}", containerItemIdentifier, completionHandler);
        this.waitForChangesOnItemsBelowItem_identifier_completionHandler(manager, containerItemIdentifier, completionHandler);
    }

    public abstract void waitForChangesOnItemsBelowItem_identifier_completionHandler(NSFileProviderManager manager,
                                                                                     final String containerItemIdentifier, final ID completionHandler);

    public void getUserVisibleURLForItemIdentifier(final String itemIdentifier, final ID completionHandler) {
        this.getUserVisibleURLForItem_identifier_completionHandler(manager, itemIdentifier, completionHandler);
    }

    public abstract void getUserVisibleURLForItem_identifier_completionHandler(NSFileProviderManager manager,
                                                                               final String itemIdentifier, final ID completionHandler);

    public void waitForStabilization(final ID completionHandler) {
        log.debug("Wait for stabilization with completion handler {}", completionHandler);
        this.waitForStabilization_completionHandler(manager, completionHandler);
    }

    public abstract void waitForStabilization_completionHandler(NSFileProviderManager manager, final ID completionHandler);

    public NSFileProviderEnumerator enumeratorForMaterializedItems() {
        return manager.enumeratorForMaterializedItems();
    }

    public NSFileProviderPendingSetEnumerator enumeratorForPendingItems() {
        return manager.enumeratorForPendingItems();
    }

    public NSArray listAvailableTestingOperations() {
        // Passes null as the error out-parameter, so no NSError detail reaches Java from this
        // call.
        return manager.listAvailableTestingOperationsWithError(null);
    }

    public NSDictionary runTestingOperations(NSArray operations) {
        // As above, a failure here cannot be reported through an NSError.
        return manager.runTestingOperations_error(operations, null);
    }

    public NSProgress globalProgressForKind(String kind) {
        return manager.globalProgressForKind(kind);
    }

    /**
     * The native selector takes fields before identifier, which is the reverse of this wrapper's
     * parameter order.
     */
    public void requestModificationOfFields(String identifier, int fields, final ID completionHandler) {
        this.requestModification_fields_identifier_completionHandler(manager, fields, identifier, completionHandler);
    }

    public abstract void requestModification_fields_identifier_completionHandler(NSFileProviderManager manager,
                                                                                 int fields, final String identifier, final ID completionHandler);

    /**
     * Base for Java objects handed to native code as completion handlers; native code reports its
     * result and error through didFinish_withError.
     */
    public abstract static class CompletionHandler extends Proxy {
        abstract void didFinish_withError(ObjCObject result, final NSError error);
    }

    /**
     * Adds a blocking call that turns the eventual reply into a return value or an exception.
     */
    public abstract static class AsyncCompletionHandler<T extends ObjCObject> extends CompletionHandler {
        public abstract T await(BackgroundActionState cancel) throws BackgroundException;
    }

    /**
     * Casts the untyped native result to the expected Objective-C type; null stays null instead of
     * being cast.
     */
    public static class CompletionHandlerTypeConverter<T extends ObjCObject> {
        private final Class<T> type;

        public CompletionHandlerTypeConverter(Class<T> type) {
            this.type = type;
        }

        public T convert(ObjCObject result) {
            if(null == result) {
                return null;
            }
            return Rococoa.cast(result, this.type);
        }

        /**
         * For callers that need no result. It discards every response, so a successful await
         * yields null and only an error matters.
         */
        static final CompletionHandlerTypeConverter<ObjCObject> disabled = new CompletionHandlerTypeConverter<ObjCObject>(ObjCObject.class) {
            @Override
            public ObjCObject convert(ObjCObject result) {
                return null;
            }
        };
    }

    /**
     * Keeps a strong reference to each handler until native code calls it back. Without it the
     * Java object could be collected while the native side still holds its ID. This set is
     * synchronized.
     */
    private static final Set<CompletionHandler> pending = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Uses the disabled converter, so the returned handler only tells success from failure.
     */
    public static AsyncCompletionHandler<ObjCObject> sync(CompletionHandlerCallable callable) {
        return sync(callable, CompletionHandlerTypeConverter.disabled);
    }

    /**
     * Adds the handler to pending before calling callable. Adding it afterwards would let a fast
     * reply run remove first and leave the handler in pending for good. Returns as soon as
     * callable.call returns; blocking happens only when the caller invokes await on the result.
     */
    public static <T extends ObjCObject> AsyncCompletionHandler<T> sync(CompletionHandlerCallable callable,
                                                                        CompletionHandlerTypeConverter<T> converter) {
        final CountDownLatchCompletionHandler<T> completion = new CountDownLatchCompletionHandler<>(callable, converter);

        pending.add(completion);

        log.debug("Call {}", callable);
        // The handler's id() is the native handle that native code calls back.
        callable.call(completion.id());

        log.debug("Return after awaiting completion handler {}", completion);

        return completion;
    }

    /**
     * Receives the handler's ID to pass to a native call; callable is also what the log lines
     * print.
     */
    public interface CompletionHandlerCallable {
        void call(ID completionHandler);
    }

    /**
     * One-shot handler: the latch has a count of one, so the first callback releases every waiter.
     */
    public static final class CountDownLatchCompletionHandler<T extends ObjCObject> extends AsyncCompletionHandler<T> {
        private static final Logger log = LogManager.getLogger(CallbackFileProviderManager.class.getName());

        /**
         * Starts as the shared empty Result, so get before any callback returns null without
         * throwing.
         */
        private Result<T> wrapper = Result.none;

        private final CountDownLatch lock = new CountDownLatch(1);

        private static final class Result<T extends ObjCObject> {

            T result;

            NSError error;

            public Result(T result, NSError error) {
                this.result = result;
                this.error = error;
            }

            /**
             * Raw shared instance with both fields null, used until a reply arrives.
             */
            public static final Result none = new Result(null, null);
        }

        private final CompletionHandlerCallable callable;

        private final CompletionHandlerTypeConverter<T> converter;

        public CountDownLatchCompletionHandler(CompletionHandlerCallable callable, CompletionHandlerTypeConverter<T> converter) {
            this.callable = callable;
            this.converter = converter;
        }

        /**
         * Stores the converted result before counting down; the latch's happens-before ordering
         * makes that write visible to threads released from await. Only then is the handler
         * dropped from pending, which releases the strong reference.
         */
        @Override
        public void didFinish_withError(final ObjCObject response, final NSError error) {
            wrapper = new Result(converter.convert(response), error);
            lock.countDown();
            if(pending.remove(this)) {
                log.debug("Removed prevously pending completion handler {}", this);
            }
        }

        /**
         * Throws the error mapped by FileProviderErrorMapper if native code reported one.
         * Otherwise it returns the converted result, which is null for a null response, for the
         * disabled converter, or when no reply has come yet.
         */
        public T get() throws BackgroundException {
            if(null != wrapper.error) {
                final BackgroundException f = FileProviderErrorMapper.fromError(wrapper.error);
                log.warn("Failure {} running {}", f, callable);
                throw f;
            }
            return wrapper.result;
        }

        @Override
        public T await(BackgroundActionState cancel) throws BackgroundException {
            try {
                log.debug("Await result from {}", callable);
                while(!lock.await(PreferencesFactory.get().getLong("fileprovider.timeout.ms"), TimeUnit.MILLISECONDS)) {
                    if(cancel.isCanceled()) {
                        log.error("Skip awaiting result for {}", callable);
                        break;
                    }
                    log.error("Waiting for response from {}", callable);
                }
                return get();
            }
            catch(InterruptedException e) {
                // Restores the interrupt flag before wrapping, so code further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new BackgroundException(e);
            }
        }
    }

    /**
     * Class-side selectors of the native class, reached only through CLASS.
     */
    public interface _Class extends ObjCClass {
        CallbackFileProviderManager alloc();

        void remove_completionHandler(NSFileProviderDomain domain, final ID completionHandler);

        void remove_mode_completionHandler(NSFileProviderDomain domain, int mode, final ID completionHandler);

        void list(final ID completionHandler);

        void getIdentifierForUserVisibleFile_completionHandler(NSURL fileUrl, final ID completionHandler);
    }
}
