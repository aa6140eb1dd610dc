/*
 * Keeps Finder sidebar favorites in step with mounted volumes. When the registry reports a mount,
 * the volume's mountpoint is added as a favorite, and when it reports an unmount, the favorite is
 * removed. Only filesystems in online or selective mode are handled; other modes, and filesystems
 * without a mountpoint, are ignored. Additions run on a dedicated single-thread executor, while
 * removals run directly on the calling thread. The favorite's label is the host's bookmark name
 * with every colon removed.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.local.FinderSidebarService;
import ch.cyberduck.core.local.SidebarService;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SidebarFilesystemListener implements FilesystemMountRegistry.Listener {
    private static final Logger log = LogManager.getLogger(SidebarFilesystemListener.class.getName());

    /**
     * There is only one worker thread, so queued additions run one after another in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("sidebar"));

    private final SidebarService finder;

    public SidebarFilesystemListener() {
        // Enum.valueOf throws if the preference does not hold exactly the name of a List constant.
        this.finder = new FinderSidebarService(SidebarService.List.valueOf(
                PreferencesFactory.get().getProperty("finder.sidebar.listtype")));
    }

    public void mounted(final Filesystem fs) {
        switch(fs.getMode()) {
            case online:
            case selective:
                break;
            default:
                return;
        }
        log.debug("Add sidebar item for {}", fs);
        final Local volume = fs.getMountpoint();
        if(null == volume) {
            return;
        }
        // The add is queued, so mounted returns before the sidebar is touched; an access-denied
        // failure is logged and the task yields false.
        executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    finder.add(volume, normalize(BookmarkNameProvider.toString(fs.getHost())));
                    return true;
                }
                catch(LocalAccessDeniedException e) {
                    log.warn("Failure adding sidebar favorite {}", volume);
                    return false;
                }
            }
        });
    }

    public void unmounted(final Filesystem fs) {
        switch(fs.getMode()) {
            case online:
            case selective:
                break;
            default:
                return;
        }
        log.debug("Remove sidebar item for {}", fs);
        final Local volume = fs.getMountpoint();
        if(null == volume) {
            return;
        }
        // This runs on the caller's thread, not through the executor that performs additions.
        try {
            finder.remove(volume);
        }
        catch(LocalAccessDeniedException e) {
            log.warn("Failure removing sidebar favorite {}", volume);
        }
    }

    /**
     * Removes every colon, so "server:8080" becomes "server8080"; StringUtils.replace returns null
     * for a null name.
     */
    private static String normalize(String volumeName) {
        return StringUtils.replace(volumeName, ":", "");
    }
}
