package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides whether a mount directory is locked, extending the base check so that an existing
 * directory that is non-empty, unreadable or slow to list counts as locked.
 */
public class SidebarDirectoryVolumeService extends DirectoryVolumeService {
    private static final Logger log = LogManager.getLogger(SidebarDirectoryVolumeService.class.getName());

    @Override
    protected boolean isLocked(final Local directory) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Determine lock status for %s", directory));
        }
        if(super.isLocked(directory)) {
            return true;
        }
        // An existing directory counts as locked unless it is empty
        if (directory.exists()) {
            log.warn(String.format("Directory %s already exists", directory));
            try {
                // Make an attempt to list the directory contents
                return Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            final AttributedList<Local> contents = directory.list();
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("Obtained directory listing for %s sized %d", directory, contents.size()));
                            }
                            return !contents.isEmpty();
                        } catch(AccessDeniedException e) {
                            log.warn(String.format("Permission failure %s determining contents of directory %s", e, directory));
                            // Contents that cannot be read are treated as occupied, so the
                            // directory stays locked.
                            return true;
                        }
                    }
                }).get(1L, TimeUnit.SECONDS);
            } catch (InterruptedException|ExecutionException|java.util.concurrent.TimeoutException e) {
                log.warn(String.format("Failure to determine if directory %s is empty. %s", directory, e.getMessage()));
                return true;
            }
        }
        // A missing directory is never locked here once the base check passes.
        return false;
    }
}
