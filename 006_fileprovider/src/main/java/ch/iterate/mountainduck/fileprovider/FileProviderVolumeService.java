/*
 * Borrows a local volume for a bookmark by creating a FileProviderRoot whose path is the
 * user-visible URL of the domain's root container, and releases it by closing the shared transfer
 * handler. Construction only reconnects the manager and resolves that path; setup must be called
 * afterwards to obtain the XPC service, open and activate the connection, and start the extension.
 * suspend waits for the handler to quit and then invalidates the connection. Interruptions
 * reported over XPC are mapped to BackgroundException and forwarded to the InterruptionHandler
 * given here.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.local.FinderLocal;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.iterate.mountainduck.fs.VolumeService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSError;

/**
 * Bootstrap XPC between host app and file provider extension
 */
public class FileProviderVolumeService implements VolumeService {
    private static final Logger log = LogManager.getLogger(FileProviderVolumeService.class.getName());

    private final FileProviderManagerInitializer provider;
    private final CallbackFileProviderHandler handler;
    private final InterruptionHandler interrupt;

    public FileProviderVolumeService(final FileProviderManagerInitializer provider,
                                     final CallbackFileProviderHandler handler,
                                     final InterruptionHandler interrupt) {
        this.provider = provider;
        this.handler = handler;
        this.interrupt = interrupt;
    }

    @Override
    public FileProviderRoot borrow(final Host bookmark, final Path workdir) throws BackgroundException {
        // Each borrow looks up the manager again and builds a new root, which reconnects the
        // provider in its constructor.
        return new FileProviderRoot(bookmark, provider.find(), handler, interrupt);
    }

    @Override
    public void release(final Local volume) throws BackgroundException {
        // Only the shared handler is closed; the XPC connection is invalidated separately through
        // FileProviderRoot.
        handler.close();
    }

    /**
     * Receives errors raised when the file provider extension reports an interruption.
     */
    public interface InterruptionHandler {
        void error(BackgroundException failure);
    }

    public static final class FileProviderRoot extends FinderLocal {

        private final PreferencesReader preferences;
        private final CallbackFileProviderManager manager;
        private final CallbackFileProviderHandler handler;
        /**
         * Wraps the InterruptionHandler as an Objective-C completion handler; its id is registered
         * with the connection during setup.
         */
        private final CallbackFileProviderManager.CompletionHandler interrupt;

        /**
         * Null until setup succeeds, and null again after invalidate.
         */
        private NSXPCConnection connection;
        private FileProviderExtension extension;

        public FileProviderRoot(final Host bookmark,
                                final CallbackFileProviderManager provider,
                                final CallbackFileProviderHandler handler,
                                final InterruptionHandler interrupt) throws BackgroundException {
            // The super constructor needs the path, so the reconnect and URL lookup run in a
            // static helper before the fields are assigned.
            super(FileProviderRoot.root(provider).path());
            this.preferences = HostPreferencesFactory.get(bookmark);
            this.manager = provider;
            this.handler = handler;
            this.interrupt = new FileProviderRootInterruptionHandler(interrupt);
        }

        /**
         * First awaits a reconnect so that the provider is online, then requests the user-visible
         * URL of the root container item. Both calls block until their completion handlers fire.
         */
        private static NSURL root(final CallbackFileProviderManager manager) throws BackgroundException {
            CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                @Override
                public void call(final ID completionHandler) {
                    log.info("Reconnect to provider {}", manager);
                    // Ensure provider is online
                    manager.reconnect(completionHandler);
                }
            }).await(BackgroundActionState.running);
            final NSURL root = (NSURL) CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                @Override
                public void call(final ID completionHandler) {
                    manager.getUserVisibleURLForItemIdentifier("NSFileProviderRootContainerItemIdentifier", completionHandler);
                }
            }, new CallbackFileProviderManager.CompletionHandlerTypeConverter(NSURL.class)).await(BackgroundActionState.running);
            log.debug("Obatined user visible URL {} for root container", root);
            return root;
        }

        /**
         * Setup XPC connection
         */
        public FileProviderRoot setup() throws BackgroundException {
            log.debug("Retrieve XPC file provider services from {}", this);
            // The services lookup retries by itself and can throw after its attempts run out.
            final NSFileProviderService service = this.services();
            log.debug("Attempt to open file provider connection for {}", service.name());
            connection = (NSXPCConnection) CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                @Override
                public void call(final ID completionHandler) {
                    // Passes the interruption handler's id and the transfer handler's Objective-C
                    // id along with the service. The handler must also be a Proxy, or the cast
                    // throws ClassCastException.
                    manager.getFileProviderConnection(service, completionHandler, interrupt.id(), ((Proxy) handler).id());
                }
            }, new CallbackFileProviderManager.CompletionHandlerTypeConverter(NSXPCConnection.class)).await(BackgroundActionState.running);
            log.info("Successfully connected to file provider at {} with connection {}", this, connection);
            log.debug("Activate XPC connection {}", connection);
            // An NSXPCConnection must be activated before messages sent through its remote proxy
            // are delivered, so activation precedes obtaining the extension proxy.
            this.connection.activate();
            log.debug("Activated XPC connection {}", connection);
            extension = Rococoa.cast(this.connection.remoteObjectProxy(), FileProviderExtension.class);
            log.debug("Retrieved proxy {}", extension);
            log.debug("Setup {}", extension);
            extension.setup();
            // Setup returns only after the handler has seen the launch event from the extension.
            this.handler.await(CallbackFileProviderHandler.Await.launch);
            return this;
        }

        /**
         * Retries only on LocalAccessDeniedException, sleeping fileprovider.mount.retry.delay.ms
         * between attempts. Any other exception propagates at once.
         */
        private NSFileProviderService services() throws BackgroundException {
            final int retry = preferences.getInteger("fileprovider.mount.retry");
            int i = 0;
            while(true) {
                // Retrieve URL for root of file provider
                final NSURL url = root(manager);
                try {
                    // An instance of NSFileProviderManager is dedicated to serve a single domain. As such, file provider XPC services returned from this method relate
                    // only to the domain served by the receiving NSFileProviderManager.
                    return (NSFileProviderService) CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                        @Override
                        public void call(final ID completionHandler) {
                            manager.getFileProviderServices(url, completionHandler);
                        }
                    }, new CallbackFileProviderManager.CompletionHandlerTypeConverter(NSFileProviderService.class)).await(BackgroundActionState.running);
                }
                catch(LocalAccessDeniedException e) {
                    // With a retry value of 2, attempts 0 and 1 sleep and loop, and attempt 2
                    // rethrows, giving three attempts in all.
                    if(i < retry) {
                        log.warn("Retry after failure {} retrieving services from {} with attempt {}", e, url, i);
                        try {
                            Thread.sleep(preferences.getLong("fileprovider.mount.retry.delay.ms"));
                        }
                        catch(InterruptedException interrupted) {
                            // Restores the interrupt flag and converts the interruption into a
                            // cancellation.
                            Thread.currentThread().interrupt();
                            throw new ConnectionCanceledException(interrupted);
                        }
                    }
                    else {
                        throw e;
                    }
                }
                i++;
            }
        }

        /**
         * The handler must finish quitting before the connection is torn down.
         */
        public void suspend() {
            // Close transfer notifications connection
            log.debug("Closing handler {}", handler);
            handler.await(CallbackFileProviderHandler.Await.quit);
            // Invalidate XPC service connection
            this.invalidate();
        }

        public void invalidate() {
            // The null check makes repeated invalidate calls, or a call before setup, a no-op.
            if(connection == null) {
                log.debug("No XPC connection to invalidate for {}", this);
                return;
            }
            // Remove interruption and invalidation handlers
            connection.setInterruptionHandler(null);
            connection.setInvalidationHandler(null);
            // Release XPC connection
            log.debug("Invalidate XPC connection {}", connection);
            connection.invalidate();
            log.debug("Invalidated XPC connection {}", connection);
            // Clearing the field lets a later setup open a new connection and keeps later
            // invalidate calls from touching the old one.
            connection = null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FileProviderRoot{");
            sb.append("root=").append(this.getAbsolute());
            sb.append(", manager=").append(manager);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Adapts XPC interruption callbacks to the InterruptionHandler interface.
     */
    private static final class FileProviderRootInterruptionHandler extends CallbackFileProviderManager.CompletionHandler {
        private final Logger log = LogManager.getLogger(FileProviderRootInterruptionHandler.class.getName());

        private final InterruptionHandler proxy;

        public FileProviderRootInterruptionHandler(final InterruptionHandler proxy) {
            this.proxy = proxy;
        }

        @Override
        public void didFinish_withError(ObjCObject result, NSError error) {
            log.warn("Interrupt notification from file provider extension with error {}", error);
            // The result object is ignored; only the NSError is mapped and forwarded.
            proxy.error(FileProviderErrorMapper.fromError(error));
        }
    }
}
