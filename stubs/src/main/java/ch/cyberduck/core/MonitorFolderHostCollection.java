/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.local.FileWatcher;
import ch.cyberduck.core.local.FileWatcherListener;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bookmark folder that, with setting bookmarks.folder.monitor, watches its folder after loading: a bookmark file
 * created, changed or deleted by someone else adds, updates or removes the bookmark and is reported to listeners that
 * are {@link HostFileListener}s.
 */
public abstract class MonitorFolderHostCollection extends AbstractFolderHostCollection implements FileWatcherListener {
    private static final Logger log = LogManager.getLogger(MonitorFolderHostCollection.class.getName());

    private final FileWatcher monitor = new FileWatcher();

    private boolean watching;

    public MonitorFolderHostCollection(final Local folder) {
        super(folder);
    }

    public MonitorFolderHostCollection(final Local folder, final String extension) {
        super(folder, extension);
    }

    @Override
    public void load() throws AccessDeniedException {
        super.load();
        synchronized(this) {
            if(watching || !PreferencesFactory.get().getBoolean("bookmarks.folder.monitor")) {
                return;
            }
            try {
                monitor.register(folder, this);
                watching = true;
            }
            catch(IOException e) {
                log.warn("Failure {} watching {}", e, folder);
            }
        }
    }

    @Override
    protected synchronized boolean isMonitoring() {
        return watching;
    }

    private boolean isBookmark(final Local file) {
        return this.getExtension().equals(file.getExtension());
    }

    @Override
    public void fileCreated(final Local file) {
        this.changed(file);
    }

    @Override
    public void fileWritten(final Local file) {
        this.changed(file);
    }

    /**
     * Add or update the bookmark of a file created or written by someone else
     */
    private void changed(final Local file) {
        if(!this.isBookmark(file) || !file.exists() || this.isWritten(file)) {
            return;
        }
        final Host bookmark = this.read(file);
        if(null == bookmark) {
            return;
        }
        final Host existing = this.lookup(bookmark.getUuid());
        if(null == existing) {
            log.info("Bookmark file {} created", file);
            this.addQuietly(bookmark);
            for(CollectionListener<Host> listener : this.getListeners()) {
                listener.collectionItemAdded(bookmark);
                if(listener instanceof HostFileListener) {
                    ((HostFileListener) listener).fileCreated(bookmark);
                }
            }
            return;
        }
        log.info("Bookmark file {} changed", file);
        synchronized(this) {
            final int index = this.indexOf(existing);
            if(index != -1) {
                this.set(index, bookmark);
            }
        }
        for(CollectionListener<Host> listener : this.getListeners()) {
            listener.collectionItemChanged(bookmark);
        }
    }

    @Override
    public void fileDeleted(final Local file) {
        // Skip own deletions and files written again since
        if(!this.isBookmark(file) || this.isDeleted(file) || file.exists()) {
            return;
        }
        final String uuid = file.getName().substring(0, file.getName().length() - this.getExtension().length() - 1);
        final Host bookmark = this.lookup(uuid);
        if(null == bookmark) {
            return;
        }
        log.info("Bookmark file {} deleted", file);
        this.removeQuietly(bookmark);
        for(CollectionListener<Host> listener : this.getListeners()) {
            listener.collectionItemRemoved(bookmark);
            if(listener instanceof HostFileListener) {
                ((HostFileListener) listener).fileDeleted(bookmark);
            }
        }
    }

    /**
     * Bookmark files created or deleted in the folder by someone else
     */
    public interface HostFileListener extends CollectionListener<Host> {

        void fileCreated(Host bookmark);

        void fileDeleted(Host bookmark);

        @Override
        default void collectionLoaded() {
            //
        }

        @Override
        default void collectionItemAdded(final Host item) {
            //
        }

        @Override
        default void collectionItemRemoved(final Host item) {
            //
        }

        @Override
        default void collectionItemChanged(final Host item) {
            //
        }
    }
}
