/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.serializer.PlistWriter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bookmarks kept as one property list file per bookmark, named &lt;uuid&gt;.&lt;extension&gt;, in a folder. Adding or
 * changing a bookmark writes its file, removing it deletes the file.
 */
public abstract class AbstractFolderHostCollection extends AbstractHostCollection {
    private static final Logger log = LogManager.getLogger(AbstractFolderHostCollection.class.getName());

    protected final Local folder;

    private final String extension;

    /**
     * Modification date of each file as last written here, to tell own writes from changes by others
     */
    private final Map<Local, Long> written = new ConcurrentHashMap<>();

    /**
     * Files deleted here whose deletion has not been seen yet
     */
    private final Set<Local> deleted = ConcurrentHashMap.newKeySet();

    public AbstractFolderHostCollection(final Local folder) {
        this(folder, "duck");
    }

    public AbstractFolderHostCollection(final Local folder, final String extension) {
        this.folder = folder;
        this.extension = extension;
    }

    public Local getFolder() {
        return folder;
    }

    protected String getExtension() {
        return extension;
    }

    /**
     * @return File of the bookmark
     */
    public Local getFile(final Host bookmark) {
        return LocalFactory.get(folder, String.format("%s.%s", bookmark.getUuid(), extension));
    }

    /**
     * @return True if the file is the one last written for a bookmark here
     */
    protected synchronized boolean isWritten(final Local file) {
        final Long timestamp = written.get(file);
        return null != timestamp && timestamp == file.attributes().getModificationDate();
    }

    /**
     * @return True while changes in the folder are watched
     */
    protected boolean isMonitoring() {
        return false;
    }

    /**
     * @return True once for a file that was deleted here
     */
    protected boolean isDeleted(final Local file) {
        return deleted.remove(file);
    }

    protected synchronized void save(final Host bookmark) {
        final Local file = this.getFile(bookmark);
        try {
            folder.mkdir();
            new PlistWriter<Host>().write(bookmark, file);
            written.put(file, file.attributes().getModificationDate());
        }
        catch(AccessDeniedException e) {
            log.warn("Failure {} saving bookmark {} to {}", e, bookmark, file);
        }
    }

    protected void delete(final Host bookmark) {
        final Local file = this.getFile(bookmark);
        written.remove(file);
        if(file.exists()) {
            try {
                if(this.isMonitoring()) {
                    deleted.add(file);
                }
                file.delete();
            }
            catch(AccessDeniedException | NotfoundException e) {
                log.warn("Failure {} deleting bookmark file {}", e, file);
            }
        }
    }

    /**
     * Read every bookmark file in the folder that is not loaded yet, creating the folder if missing
     */
    @Override
    public void load() throws AccessDeniedException {
        log.debug("Load bookmarks from {}", folder);
        folder.mkdir();
        for(Local file : folder.list()) {
            if(!extension.equals(file.getExtension())) {
                continue;
            }
            final Host bookmark = this.read(file);
            if(null == bookmark || null != this.lookup(bookmark.getUuid())) {
                continue;
            }
            this.addQuietly(bookmark);
        }
        this.collectionLoaded();
    }

    /**
     * @return Bookmark in the file or null if it cannot be read
     */
    protected Host read(final Local file) {
        try {
            final Host bookmark = HostReaderFactory.get().read(file);
            if(null != bookmark) {
                written.put(file, file.attributes().getModificationDate());
            }
            return bookmark;
        }
        catch(AccessDeniedException e) {
            log.warn("Failure {} reading bookmark {}", e, file);
            return null;
        }
    }

    @Override
    public void collectionItemAdded(final Host bookmark) {
        this.save(bookmark);
        super.collectionItemAdded(bookmark);
    }

    @Override
    public void collectionItemChanged(final Host bookmark) {
        this.save(bookmark);
        super.collectionItemChanged(bookmark);
    }

    @Override
    public void collectionItemRemoved(final Host bookmark) {
        this.delete(bookmark);
        super.collectionItemRemoved(bookmark);
    }
}
