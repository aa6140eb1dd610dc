/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.diagnostics;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.nio.LocalHomeFeature;
import ch.cyberduck.core.nio.LocalProtocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reachability from setting {@code factory.reachability.class}, otherwise a TCP connect to the server port. Servers
 * that are a folder on this machine (protocols of the folder server) are reachable while the folder is there.
 */
public class ReachabilityFactory extends Factory<Reachability> {
    private static final Logger log = LogManager.getLogger(ReachabilityFactory.class.getName());

    protected ReachabilityFactory() {
        super("factory.reachability.class");
    }

    public static Reachability get() {
        try {
            return new ReachabilityFactory().create();
        }
        catch(FactoryException e) {
            return new TcpReachability();
        }
    }

    private static final class TcpReachability implements Reachability {
        private static final int TIMEOUT = 5000;
        private static final long INTERVAL = 10L;

        @Override
        public void test(final Host bookmark) throws BackgroundException {
            if(bookmark.getProtocol() instanceof LocalProtocol) {
                final java.nio.file.Path folder = LocalHomeFeature.toLocal(bookmark);
                if(!Files.isDirectory(folder)) {
                    throw new ConnectionRefusedException(String.format("Folder %s not found", folder));
                }
                return;
            }
            final int port = bookmark.getPort() > 0 ? bookmark.getPort() : bookmark.getProtocol().getDefaultPort();
            try(Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(bookmark.getHostname(), port), TIMEOUT);
            }
            catch(IOException e) {
                log.warn("{} not reachable. {}", bookmark.getHostname(), e.getMessage());
                throw new DefaultIOExceptionMappingService().map(e);
            }
            catch(IllegalArgumentException e) {
                throw new ConnectionRefusedException(e.getMessage(), e);
            }
        }

        /**
         * Checks periodically while started and calls back when the result differs from the previous check
         */
        @Override
        public Monitor monitor(final Host bookmark, final Callback callback) {
            return new Monitor() {
                private ScheduledExecutorService scheduler;
                private ScheduledFuture<?> task;
                private Boolean reachable;

                @Override
                public synchronized Monitor start() {
                    if(null == scheduler) {
                        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                            final Thread t = new Thread(r, String.format("reachability-%s", bookmark.getHostname()));
                            t.setDaemon(true);
                            return t;
                        });
                        task = scheduler.scheduleWithFixedDelay(() -> {
                            final boolean current = isReachable(bookmark);
                            final boolean changed;
                            synchronized(this) {
                                changed = null != reachable && reachable != current;
                                reachable = current;
                            }
                            if(changed) {
                                callback.change();
                            }
                        }, 0L, INTERVAL, TimeUnit.SECONDS);
                    }
                    return this;
                }

                @Override
                public synchronized Monitor stop() {
                    if(null != scheduler) {
                        task.cancel(false);
                        scheduler.shutdownNow();
                        scheduler = null;
                    }
                    return this;
                }
            };
        }
    }
}
