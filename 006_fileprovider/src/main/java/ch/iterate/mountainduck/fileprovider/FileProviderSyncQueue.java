/*
 * Wraps another sync queue so that read and write operations run on a bounded transfer pool, while
 * every other operation goes straight to the wrapped queue. The pool size comes from the
 * extension's download pipeline depth, and a fair semaphore sized from connection limits is handed
 * to each queued transfer. Pause and resume can raise user notifications. Resume first tells the
 * system file provider manager that a set of error codes is resolved, running that work on a
 * single-threaded executor. A shared closed flag makes later submits fail and turns running
 * transfers' cancellation checks into cancellations once close has begun, and flush waits for the
 * system to report the domain as stable.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSBundle;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.threading.BackgroundExceptionCallable;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.cyberduck.core.transfer.AutoTransferConnectionLimiter;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.NotificationServiceAlertCallback;
import ch.iterate.mountainduck.sync.queue.ProxySyncQueue;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.Rococoa;

/**
 * Augmented sync queue with file provider error signalling and detection of transfer stabilization pre quit.
 */
public class FileProviderSyncQueue extends ProxySyncQueue {
    private final Logger log = LogManager.getLogger(FileProviderSyncQueue.class.getName());

    private final Host bookmark;
    private final SyncQueue proxy;
    private final FileProviderManagerInitializer provider;
    private final ThreadPool pool;
    /**
     * Shared by every queued read and write through PermitCallable; its size is computed by
     * permits below.
     */
    private final Semaphore permits;
    /**
     * Set once by close and never reset; submit and the cancellation check both read it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private final NotificationServiceAlertCallback alert = new NotificationServiceAlertCallback();

    /**
     * A single thread, so resume tasks run one at a time in submission order and never overlap
     * their error signalling.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new NamedThreadFactory("fileprovider-queue")));

    public FileProviderSyncQueue(final Host bookmark, final SyncQueue proxy, final FileProviderManagerInitializer provider) {
        super(proxy);
        this.bookmark = bookmark;
        this.proxy = proxy;
        this.provider = provider;
        // Reads NSExtensionFileProviderDownloadPipelineDepth from the Info dictionary of the
        // bundle named "<CFBundleName> File Provider.appex" in the main bundle's plug-ins folder.
        // Integer.parseInt throws NumberFormatException if that value is not integer text.
        final int concurrency = Integer.parseInt(
                Rococoa.cast(NSBundle.bundleWithPath(
                        LocalFactory.get(NSBundle.mainBundle().builtInPlugInsPath(),
                                String.format("%s File Provider.appex", NSBundle.mainBundle()
                                        .objectForInfoDictionaryKey("CFBundleName"))).getAbsolute())
                        .objectForInfoDictionaryKey("NSExtension"), NSDictionary.class).objectForKey("NSExtensionFileProviderDownloadPipelineDepth").toString());
        // The transfer pool gets as many threads as the pipeline depth, with an unbounded queue
        // for work beyond that.
        this.pool = ThreadPoolFactory.get("fileprovider-transfer", concurrency,
                ThreadPool.Priority.norm, new LinkedBlockingQueue<Runnable>(),
                new LoggingUncaughtExceptionHandler());
        // Passing true makes the semaphore fair, so waiting transfers acquire permits in arrival
        // order.
        this.permits = new Semaphore(permits(concurrency, new AutoTransferConnectionLimiter().getLimit(bookmark),
                HostPreferencesFactory.get(bookmark).getInteger("fileprovider.queue.connections.multiplier")), true);
    }

    /**
     * Computes connections times multiplier, treating values below 1 as 1, then clamps the result
     * to the pipeline depth and to at least 1. For example, depth 8, connections 2 and multiplier
     * 3 give min(8, 6) = 6, while connections 0 gives 1 × 3 = 3. The product is taken as a long so
     * that large inputs cannot overflow before the min with the int depth brings the value back
     * into int range.
     */
    protected static int permits(final int pipelineDepth, final int connections, final int multiplier) {
        final long permits = (long) Math.max(1, connections) * Math.max(1, multiplier);
        return (int) Math.max(1, Math.min(pipelineDepth, permits));
    }

    /**
     * Builds a check that throws ConnectionCanceledException once the queue is closing, and
     * otherwise defers to the caller's own cancellation check.
     */
    protected static StreamCancelation cancelation(final AtomicBoolean closed, final StreamCancelation cancel) {
        return () -> {
            if(closed.get()) {
                throw new ConnectionCanceledException();
            }
            cancel.validate();
        };
    }

    @Override
    public void close() throws BackgroundException {
        // The flag is set first so that submits arriving during shutdown fail at once and running
        // transfers see the cancellation. Pending resume tasks are then drained with no effective
        // timeout before the wrapped queue and finally the transfer pool are shut down.
        closed.set(true);
        MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        super.close();
        pool.shutdown(true);
    }

    @Override
    public boolean submit(final SerializableOperation operation, final QueueCallbacks callbacks) {
        // Only read and write are moved onto the transfer pool; all other operations keep the
        // wrapped queue's behaviour and return value.
        switch(operation.getOperation()) {
            case write:
            case read:
                log.warn("Submit operation {} to queue in {}", operation, pool);
                final Consumer<BackgroundException> failed = failure -> {
                    log.warn("Fail operation {} not run with {}", operation, failure.toString());
                    callbacks.operationFailed(operation, failure);
                };
                // Once closed, the operation is reported as failed through its callbacks rather
                // than refused, which is why true is still returned.
                if(closed.get()) {
                    failed.accept(new ConnectionCanceledException());
                    return true;
                }
                try {
                    // The actual submit to the wrapped queue happens on a pool thread.
                    // PermitCallable receives the semaphore, the cancellation check and the
                    // failure consumer.
                    pool.execute(new PermitCallable(permits, new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return FileProviderSyncQueue.super.submit(operation, callbacks);
                        }
                    }, cancelation(closed, callbacks), failed));
                }
                catch(RejectedExecutionException e) {
                    // A pool that rejects the task, for example after shutdown, is reported to the
                    // callbacks as a cancellation.
                    failed.accept(new ConnectionCanceledException(e));
                }
                // Read and write always return true; any failure is delivered only through
                // callbacks.operationFailed.
                return true;
            default:
                return super.submit(operation, callbacks);
        }
    }

    @Override
    public ListenableFuture<Boolean> pause(final Filesystem.Pause cause) {
        // A notification is shown only when pausing because of an error and only if the host
        // preference enables it; other pause causes pass through silently.
        if(Filesystem.Pause.error == cause) {
            if(HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.reachability.notification.pause.enable")) {
                alert.alert(bookmark, new ConnectionCanceledException(
                        LocaleFactory.localizedString("Sync Paused", "Disk"),
                        BookmarkNameProvider.toString(bookmark)));
            }
        }
        return super.pause(cause);
    }

    @Override
    public ListenableFuture<Boolean> resume(final Filesystem.Resume cause) {
        // Only an automatic resume can notify the user, and only if the preference allows it. The
        // error signalling below runs for every cause.
        if(Filesystem.Resume.auto == cause) {
            if(HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.reachability.notification.resume.enable")) {
                alert.alert(bookmark, new ConnectionCanceledException(
                        LocaleFactory.localizedString("Resume Sync", "Disk"),
                        BookmarkNameProvider.toString(bookmark)));
            }
        }
        log.warn("Signal error resolved for {}", bookmark);
        // The returned future completes only after the error signals and the wrapped queue's
        // resume have finished on the executor thread.
        return executor.submit(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                final CallbackFileProviderManager manager = provider.find();
                // Each of the four codes is signalled as resolved in turn, and each call blocks
                // until the manager's completion handler fires before the next one starts.
                for(int code : new int[]{NSFileProviderError.NSFileProviderErrorCannotSynchronize, NSFileProviderError.NSFileProviderErrorServerUnreachable,
                        NSFileProviderError.NSFileProviderErrorInsufficientQuota, NSFileProviderError.NSFileProviderErrorNotAuthenticated}) {
                    log.debug("Signal error resolved with {}", code);
                    CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                        @Override
                        public void call(final ID completionHandler) {
                            manager.signalErrorResolved(NSFileProviderError.errorWithCode(code), completionHandler);
                        }
                    });
                }
                // Blocks on the wrapped queue's resume. An interrupt restores the thread flag and
                // becomes a cancellation. An execution failure is unwrapped: a BackgroundException
                // cause is rethrown as is, and any other cause is wrapped in a new
                // BackgroundException.
                try {
                    return FileProviderSyncQueue.super.resume(cause).get();
                }
                catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ConnectionCanceledException(e);
                }
                catch(ExecutionException e) {
                    final Throwable t = e.getCause();
                    Throwables.throwIfInstanceOf(t, BackgroundException.class);
                    throw new BackgroundException(t);
                }
            }
        });
    }

    /**
     * Blocks until the file provider manager reports stabilization. The wait runs against a state
     * object rather than a plain running state.
     */
    public void flush() throws BackgroundException {
        final CallbackFileProviderManager manager = provider.find();
        CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
            @Override
            public void call(final ID completionHandler) {
                log.debug("Await stabilization from {}", provider);
                manager.waitForStabilization(completionHandler);
            }
        }).await(new BackgroundActionState() {
            @Override
            public boolean isCanceled() {
                // A wrapped queue whose status is none, stopped or paused counts as canceled for
                // this wait, because such a queue is not expected to move the domain toward
                // stabilization.
                switch(proxy.getStatus()) {
                    case none:
                    case stopped:
                    case paused:
                        log.warn("Skip wait for stabilization");
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean isRunning() {
                return false;
            }
        });
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileProviderSyncQueue{");
        sb.append("proxy=").append(proxy);
        sb.append(", provider=").append(provider);
        sb.append('}');
        return sb.toString();
    }
}
