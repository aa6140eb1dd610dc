/*
 * Picks a local directory on which to mount a bookmark and reserves it in memory. The public
 * borrow reads the mount directory from host preferences and names the volume after the trimmed
 * bookmark name plus a configured suffix. The protected borrow then tries numbered variants until
 * isLocked finds one that is neither in the locked set nor an existing, non-empty directory, and
 * adds that one to the set. Directory listings run on one background thread with a two-second
 * limit, and release only logs.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryVolumeService implements VolumeService {
    private static final Logger log = LogManager.getLogger(DirectoryVolumeService.class.getName());

    /**
     * Reserved volumes. Membership alone makes isLocked return true without touching the disk, and
     * nothing shown removes entries.
     */
    private final Set<Local> locked = new CopyOnWriteArraySet<>();

    /**
     * Single named thread for the listings in isLocked, so that the caller's wait can be capped.
     * Listings run one at a time, and later checks queue behind a slow one.
     */
    private final ExecutorService executor
            = Executors.newSingleThreadExecutor(new NamedThreadFactory("volume"));

    /**
     * Get next available mountpoint directory
     *
     * @param bookmark Bookmark
     * @param workdir  Workdir
     * @return Volume directory reference
     */
    @Override
    public Local borrow(final Host bookmark, final Path workdir) {
        // The workdir argument is not used. Only the bookmark's "mount.directory" preference
        // decides the parent.
        return this.borrow(bookmark, LocalFactory.get(HostPreferencesFactory.get(bookmark).getProperty("mount.directory")));
    }

    protected Local borrow(final Host bookmark, final Local mountpoint) {
        // The child name is the trimmed bookmark name followed by "mount.directory.suffix". For
        // example, " Server " with suffix ".x" gives "Server.x".
        return this.borrow(LocalFactory.get(mountpoint.setBookmark(HostPreferencesFactory.get(bookmark).getProperty("mount.directory.bookmark")),
                String.format("%s%s", StringUtils.trim(BookmarkNameProvider.toString(bookmark)), HostPreferencesFactory.get(bookmark).getProperty("mount.directory.suffix"))));
    }

    protected Local borrow(Local volume) {
        final String parent = volume.getParent().getAbsolute();
        int no = 1;
        // Each retry proposes from the current candidate's name, so "Server.x" becomes
        // "Server-1.x" and then "Server-1-2.x".
        while(this.isLocked(volume)) {
            volume = this.propose(volume.getName(), parent, no);
            no++;
        }
        log.debug("Return volume {}", volume);
        this.lock(volume);
        return volume;
    }

    /**
     * The counter goes before an extension if there is one and is appended otherwise. "a.b" with 1
     * gives "a-1.b", and "a" with 2 gives "a-2".
     */
    protected Local propose(final String name, final String parent, int no) {
        final String proposal;
        if(StringUtils.isNotBlank(FilenameUtils.getExtension(name))) {
            proposal = String.format("%s-%d.%s", FilenameUtils.getBaseName(name), no, FilenameUtils.getExtension(name));
        }
        else {
            proposal = String.format("%s-%d", name, no);
        }
        final Local directory = LocalFactory.get(parent, proposal);
        return directory;
    }

    protected void lock(final Local directory) {
        log.debug("Lock volume {}", directory);
        locked.add(directory);
    }

    @Override
    public void release(final Local volume) {
        // The volume stays in locked, so a later borrow skips this name.
        log.debug("Release volume {}", volume);
    }

    /**
     * Returns true when the directory is reserved. It returns false when the directory is absent.
     * For a directory that exists, it returns true unless a listing shows it is empty.
     */
    protected boolean isLocked(final Local directory) {
        log.debug("Determine lock status for {}", directory);
        if(locked.contains(directory)) {
            return true;
        }

        if(directory.exists()) {
            log.warn("Directory {} already exists", directory);
        }
        else {
            return false;
        }

        // Path exists for some reason, do not accidentally overwrite or disconnect later
        try {
            return executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        final AttributedList<Local> contents = directory.list();
                        log.debug("Obtained directory listing for {} sized {}", directory, contents.size());
                        // An existing but empty directory counts as free and may be reused.
                        return !contents.isEmpty();
                    }
                    catch(AccessDeniedException e) {
                        log.warn("Permission failure {} determining contents of directory {}", e, directory);
                        // A directory that cannot be read is treated as in use.
                        return true;
                    }
                }
            }).get(2, TimeUnit.SECONDS);
        }
        catch(InterruptedException e) {
            // Restore interrupted state
            Thread.currentThread().interrupt();
            log.warn("Failure to determine if directory {} is empty. {}", directory, e.getMessage());
        }
        catch(ExecutionException | TimeoutException e) {
            log.warn("Failure to determine if directory {} is empty. {}", directory, e.getMessage());
        }
        // When a check fails, times out or is interrupted, the directory counts as in use, so
        // borrow moves on to the next numbered name.
        return true;
    }
}
