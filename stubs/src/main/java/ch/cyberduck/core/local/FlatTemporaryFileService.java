/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Temporary files in one folder. A file for a remote path gets its own uniquely named sub folder so that the file keeps
 * its name.
 */
public class FlatTemporaryFileService implements TemporaryFileService {
    private static final Logger log = LogManager.getLogger(FlatTemporaryFileService.class.getName());

    private final Local temp;

    /**
     * Handed out files and folders, deleted in reverse order on shutdown
     */
    private final List<Local> files = Collections.synchronizedList(new ArrayList<>());

    public FlatTemporaryFileService() {
        this(LocalFactory.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()));
    }

    public FlatTemporaryFileService(final Local temp) {
        this.temp = temp;
    }

    @Override
    public Local create(final String name) {
        this.mkdir(temp);
        final Local file = LocalFactory.get(temp, name);
        files.add(file);
        return file;
    }

    @Override
    public Local create(final Path file) {
        final Local folder = LocalFactory.get(temp, UUID.randomUUID().toString());
        this.mkdir(folder);
        files.add(folder);
        final Local local = LocalFactory.get(folder, file.getName());
        files.add(local);
        return local;
    }

    private void mkdir(final Local folder) {
        try {
            folder.mkdir();
        }
        catch(AccessDeniedException e) {
            log.warn("Failure {} creating temporary folder {}", e, folder);
        }
    }

    @Override
    public void shutdown() {
        final List<Local> copy;
        synchronized(files) {
            copy = new ArrayList<>(files);
            files.clear();
        }
        Collections.reverse(copy);
        for(Local f : copy) {
            if(f.exists()) {
                try {
                    f.delete();
                }
                catch(AccessDeniedException | NotfoundException e) {
                    log.warn("Failure {} deleting temporary file {}", e, f);
                }
            }
        }
    }
}
