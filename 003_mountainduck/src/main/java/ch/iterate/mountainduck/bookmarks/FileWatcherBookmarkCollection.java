/*
 * Keeps a bookmark collection in step with a folder of ".duck" files. The first load reads the
 * folder and then registers a file watcher on it. Later create, write or delete events for
 * matching files clear the collection and read the folder again. Reloads call the parent's load
 * directly, so the watcher is not registered again.
 */
package ch.iterate.mountainduck.bookmarks;

import ch.cyberduck.core.AbstractFolderHostCollection;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.local.FileWatcher;
import ch.cyberduck.core.local.FileWatcherListener;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FileWatcherBookmarkCollection extends AbstractFolderHostCollection implements FileWatcherListener {
    private static Logger log = Logger.getLogger(FileWatcherBookmarkCollection.class.getName());

    private final FileWatcher watcher;

    /**
     * Only names ending in ".duck" pass, for example "a.duck" but not "a.duck.bak".
     */
    private Filter<Local> filter
            = new Filter<Local>() {
        @Override
        public boolean accept(final Local file) {
            return file.getName().endsWith(".duck");
        }

        @Override
        public Pattern toPattern() {
            return Pattern.compile(".*\\.duck");
        }
    };

    public FileWatcherBookmarkCollection() {
        // Defaults to a "Bookmarks" folder under the application support directory.
        this(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), "Bookmarks"));
    }

    public FileWatcherBookmarkCollection(final Local folder) {
        super(folder);
        this.watcher = new FileWatcher();
    }

    @Override
    public void load() throws AccessDeniedException {
        // Bookmarks are read before watching starts; if registration then fails, the entries
        // already read stay loaded.
        super.load();
        try {
            this.watcher.register(folder, this);
        } catch(IOException e) {
            throw new AccessDeniedException(String.format("Failure watching folder %s for changes", folder.getAbsolute()), e);
        }
    }

    @Override
    public void fileWritten(final Local file) {
        if(filter.accept(file)) {
            reload();
        }
    }

    /**
     * Clear and read all bookmarks from the folder again without registering a new watcher
     */
    private void reload() {
        // Clearing first stops the parent load from adding entries on top of the old ones.
        this.clear();
        try {
            super.load();
        } catch(AccessDeniedException e) {
            // The failure is only logged, so the collection can stay empty after the clear.
            log.warn("Failure reloading bookmarks");
        }
    }

    @Override
    public void fileDeleted(final Local file) {
        if(filter.accept(file)) {
            reload();
        }
    }

    @Override
    public void fileCreated(final Local file) {
        if(filter.accept(file)) {
            reload();
        }
    }
}
