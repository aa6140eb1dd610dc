/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches a folder for created, written and deleted files and tells a listener on a background thread
 */
public class FileWatcher {
    private static final Logger log = LogManager.getLogger(FileWatcher.class.getName());

    private WatchService service;

    /**
     * Start watching the folder. Events arrive on a daemon thread until {@link #close()}.
     */
    public synchronized void register(final Local folder, final FileWatcherListener listener) throws IOException {
        if(null == service) {
            service = FileSystems.getDefault().newWatchService();
        }
        final Path directory = Paths.get(folder.getAbsolute());
        directory.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE);
        final WatchService watcher = service;
        final Thread thread = new Thread(() -> {
            while(true) {
                final WatchKey key;
                try {
                    key = watcher.take();
                }
                catch(InterruptedException | ClosedWatchServiceException e) {
                    return;
                }
                for(WatchEvent<?> event : key.pollEvents()) {
                    if(event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    final Local file = LocalFactory.get(folder, event.context().toString());
                    log.debug("Event {} for {}", event.kind(), file);
                    try {
                        if(event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                            listener.fileCreated(file);
                        }
                        else if(event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            listener.fileWritten(file);
                        }
                        else if(event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            listener.fileDeleted(file);
                        }
                    }
                    catch(RuntimeException e) {
                        log.warn("Failure {} notifying listener for {}", e, file);
                    }
                }
                if(!key.reset()) {
                    return;
                }
            }
        }, String.format("watcher-%s", folder.getName()));
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void close() {
        if(null != service) {
            try {
                service.close();
            }
            catch(IOException e) {
                log.warn("Failure {} closing watch service", e.getMessage());
            }
            service = null;
        }
    }
}
