/*
 * Shared helpers that turn local paths handed over by the file manager into mounted filesystems
 * and remote paths. lookup finds the mount point that contains or equals a local path. map uses
 * that to resolve the path against the filesystem's working directory, and select groups many
 * paths by filesystem. Each throws NotfoundException when a path has no mount point or cannot be
 * found, leaving callers to catch and log it.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.SessionFilesystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(FilesystemMenuItemBuilder.class.getName());

    /**
     * Works in two steps: the mount point itself maps straight to the working directory; any other
     * path has the mount point prefix and one leading local delimiter stripped, its remaining
     * delimiters turned into '/', and is then resolved by fs.find relative to the working
     * directory. Example: mount point C:\M with delimiter "\" turns C:\M\a\b.txt into a/b.txt.
     */
    protected Path map(Set<SessionFilesystem> mountpoints, String path) throws BackgroundException {
        final SessionFilesystem fs = lookup(mountpoints, path);
        if(StringUtils.equals(fs.getMountpoint().getAbsolute(), path)) {
            return fs.getWorkdir();
        }
        try {
            return fs.find(fs.getWorkdir(),
            StringUtils.replace(
                    StringUtils.removeStart(
                            StringUtils.removeStart(path, fs.getMountpoint().getAbsolute()), PreferencesFactory.get().getProperty("local.delimiter")),
                            PreferencesFactory.get().getProperty("local.delimiter"), Character.toString('/')));
        }
        catch(NotfoundException e) {
            log.warning(String.format("Failure mapping path %s to filesystem %s", path, fs));
            // Rethrown after logging so that callers abort their own work for this path.
            throw e;
        }
    }

    /**
     * Returns the first match in the set's iteration order, so with nested mount points the chosen
     * filesystem depends on that order.
     */
    protected SessionFilesystem lookup(Set<SessionFilesystem> mountpoints, String path) throws NotfoundException {
        for(SessionFilesystem fs : mountpoints) {
            if(LocalFactory.get(path).isChild(fs.getMountpoint())) {
                return fs;
            }
            if(LocalFactory.get(path).equals(fs.getMountpoint())) {
                return fs;
            }
        }
        log.warning(String.format("Failure finding mount point for path %s", path));
        throw new NotfoundException(path);
    }

    /**
     * Result maps each filesystem to its mapped paths in selection order, in a HashMap with no
     * defined key order. Any path that fails lookup or map aborts the whole grouping.
     */
    protected Map<SessionFilesystem, List<Path>> select(String[] files, Set<SessionFilesystem> mountpoints) throws BackgroundException {
        HashMap<SessionFilesystem, List<Path>> infos = new HashMap<>();
        if(Arrays.asList(files).isEmpty()) {
            for(SessionFilesystem fs : mountpoints) {
                if(!infos.containsKey(fs)) {
                    infos.put(fs, new ArrayList<>());
                }
                // The mount point's own path always takes map's equality branch, so each mount
                // point contributes its working directory.
                final Path selected = map(mountpoints, fs.getMountpoint().getAbsolute());
                infos.get(fs).add(selected);
            }
        }
        for (String path : files) {
            final SessionFilesystem fs = lookup(mountpoints, path);
            final Path selected = map(mountpoints, path);
            if(!infos.containsKey(fs)) {
                infos.put(fs, new ArrayList<Path>());
            }
            infos.get(fs).add(selected);
        }
        return infos;
    }
}
