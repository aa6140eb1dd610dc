/*
 * Base for nativity services that link native shell paths to mounted remote filesystems. The
 * constructor subscribes to the control's socket open and close events, which switch a connected
 * or disconnected state. A socket open, connect or disconnect resends the filter folder list built
 * from the mount points of online and selective filesystems in the registry. Subclasses call
 * select to turn local paths into entries grouped by filesystem. lookup finds the mount containing
 * a path, map converts the rest of the path into a remote path found offline below the working
 * directory, and compose builds the parent directory chain for that lookup.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.PathRelativizer;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.listeners.SocketCloseListener;
import com.liferay.nativity.listeners.SocketOpenListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FilesystemNativityService implements NativityService, SocketOpenListener, SocketCloseListener {
    private static final Logger log = LogManager.getLogger(FilesystemNativityService.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();
    private final NativityControl control;
    private final FilesystemMountRegistry registry
            = FilesystemMountRegistry.get();

    /**
     * Changes only through socket events, so connect may return disconnected when the extension
     * has not opened its socket yet.
     */
    private State state = State.disconnected;

    public FilesystemNativityService(final NativityControl control) {
        this.control = control;
        this.control.addSocketOpenListener(this);
        this.control.addSocketCloseListener(this);
    }

    @Override
    public void onSocketOpen() {
        log.debug("Opened socket for {}", control);
        // Filter folders are sent first, then the state flips to connected.
        this.setFilter();
        state = State.connected;
    }

    @Override
    public void onSocketClose() {
        log.debug("Closed for {}", control);
        state = State.disconnected;
    }

    @Override
    public void disconnect(final Filesystem fs) throws LocalAccessDeniedException {
        // The fs argument is not used; filters are rebuilt from the whole registry, so a
        // filesystem drops out only once the registry no longer lists it as online or selective.
        this.setFilter();
    }

    @Override
    public State connect(final Filesystem fs) throws LocalAccessDeniedException {
        // When the control reports failure, an exception is thrown instead of returning a state.
        if(control.connect()) {
            this.setFilter();
            return state;
        }
        throw new LocalAccessDeniedException("Unknown failure initializing connection for nativity control");
    }

    /**
     * Direct mapping of absolute local path to remote Filesystem
     *
     * @param mountpoints Mapping of external mount point reference to registered remote fs
     * @param selected    Absolute path on user filesystem
     * @return Remote path for given local selected path
     */
    protected Path map(final Set<Filesystem> mountpoints, final String selected) {
        final Filesystem fs = this.lookup(mountpoints, selected);
        if(null == fs) {
            return null;
        }
        // Selecting the mount point itself maps straight to the working directory without a remote
        // lookup.
        if(StringUtils.equals(fs.getMountpoint().getAbsolute(), selected)) {
            return fs.getOperations().getWorkdir();
        }
        // Removes the mount point prefix, then one leading delimiter, then turns the remaining
        // delimiters into '/'; with mount "C:\m", delimiter "\" and selection "C:\m\a\b.txt", the
        // result is "a/b.txt".
        final String input = StringUtils.replace(StringUtils.removeStart(
                StringUtils.removeStart(selected, fs.getMountpoint().getAbsolute()), preferences.getProperty("local.delimiter")),
                preferences.getProperty("local.delimiter"), Character.toString('/'));
        try {
            // Looks up the last segment inside the composed parent directory using the offline
            // flag; a BackgroundException makes the method return null, and select then skips the
            // path.
            return fs.getOperations().find(
                    this.compose(fs.getOperations().getWorkdir(), PathNormalizer.parent(input, '/')),
                    PathNormalizer.name(input), FilesystemCallbacks.Flags.offline);
        }
        catch(BackgroundException e) {
            log.warn("Failure {} to map {}", e, selected);
            return null;
        }
    }

    /**
     * Compose remote path from parent directories and segments
     *
     * @param workdir Base directory
     * @param path    Composed path
     * @return Remote directory path
     */
    protected Path compose(final Path workdir, final String path) {
        // Recursion ends only when the remainder equals "/", which returns workdir; each deeper
        // level wraps its parent in a directory Path named by the last segment.
        if(StringUtils.equals(String.valueOf('/'), path)) {
            return workdir;
        }
        final Path parent = this.compose(workdir, PathNormalizer.parent(path, '/'));
        return new Path(parent, PathNormalizer.name(path), EnumSet.of(AbstractPath.Type.directory));
    }

    /**
     * @return Directories observed by native extension for registered updates
     */
    public static Set<Local> getObservedFolders(final NativityControl control) {
        // A null answer from the control and an empty folder list both produce an empty set.
        final Set<Local> observed = new HashSet<>();
        final Set<String> allObservedFolders = control.getAllObservedFolders();
        if(null != allObservedFolders) {
            for(String folder : allObservedFolders) {
                log.info("Add {} to list of observed folders", folder);
                observed.add(LocalFactory.get(folder));
            }
            if(observed.isEmpty()) {
                return Collections.emptySet();
            }
        }
        return observed;
    }

    protected Filesystem lookup(final Set<Filesystem> mountpoints, final String selected) {
        for(Filesystem fs : mountpoints) {
            final Local mountpoint = fs.getMountpoint();
            if(null == mountpoint) {
                continue;
            }
            // The first matching filesystem wins, in the set's iteration order; for nested mount
            // points this code does not fix which one that is.
            if(LocalFactory.get(selected).isChild(mountpoint)) {
                return fs;
            }
            if(LocalFactory.get(selected).equals(mountpoint)) {
                return fs;
            }
        }
        log.warn("Failure finding mount point for path {}", selected);
        return null;
    }

    protected Map<Filesystem, List<FilesystemEntry>> select(final String[] selected) {
        // Filesystems in integrated connect mode are left out of every lookup in this method.
        final Set<Filesystem> mountpoints = registry.values().stream()
                .filter(fs -> ConnectMode.get(fs.getHost()) != ConnectMode.integrated).collect(Collectors.toSet());
        final HashMap<Filesystem, List<FilesystemEntry>> mapping = new HashMap<>();
        // With no selection, each mount maps to the observed folders inside it, or to its own
        // mount point when none lies inside it.
        if(Arrays.asList(selected).isEmpty()) {
            for(Filesystem fs : mountpoints) {
                if(!mapping.containsKey(fs)) {
                    mapping.put(fs, new ArrayList<>());
                }
                // The control is queried again for every filesystem in the loop.
                for(Local file : getObservedFolders(control)) {
                    if(file.equals(fs.getMountpoint()) || file.isChild(fs.getMountpoint())) {
                        log.debug("Add observed directory {}", file);
                        // The folder's path relative to the mount point is composed below the
                        // working directory as a directory.
                        mapping.get(fs).add(new FilesystemEntry(file, fs.getComposer().compose(
                                fs.getOperations().getWorkdir(), PathRelativizer.relativize(fs.getMountpoint().getAbsolute(), file.getAbsolute()),
                                EnumSet.of(AbstractPath.Type.directory)
                        )));
                    }
                }
                if(mapping.get(fs).isEmpty()) {
                    // Add mount point when no observed directory was given
                    log.debug("Add mount point directory {}", fs.getMountpoint());
                    mapping.get(fs).add(new FilesystemEntry(fs.getMountpoint(), fs.getOperations().getWorkdir()));
                }
            }
        }
        // A path whose mount is found but whose remote path cannot be resolved still creates a key
        // with an empty list, so the map can be non-empty without holding any entry.
        for(String path : selected) {
            final Filesystem fs = this.lookup(mountpoints, path);
            if(null != fs) {
                if(!mapping.containsKey(fs)) {
                    mapping.put(fs, new ArrayList<>());
                }
                final Path found = this.map(mountpoints, path);
                if(null != found) {
                    mapping.get(fs).add(new FilesystemEntry(LocalFactory.get(path), found));
                }
            }
        }
        return mapping;
    }

    protected void setFilter() {
        final Set<String> volumes = new HashSet<>();
        for(Filesystem fs : registry.values()) {
            // Only online and selective modes contribute; the continue skips to the next
            // filesystem when the mount point is null.
            switch(fs.getMode()) {
                case online:
                case selective:
                    final Local mountpoint = fs.getMountpoint();
                    if(null == mountpoint) {
                        continue;
                    }
                    volumes.add(mountpoint.getAbsolute());
                    break;
            }
        }
        log.info("Set filter for folders {}", volumes);
        this.setFilter(volumes);
    }

    protected void setFilter(final Set<String> volumes) {
        // Sends the complete list each time, replacing the previous filter folders.
        control.setFilterFolders(volumes.toArray(new String[volumes.size()]));
    }
}
