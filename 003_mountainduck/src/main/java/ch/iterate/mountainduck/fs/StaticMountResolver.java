/*
 * Maps a remote path to its local place under a fixed mount volume by taking the path relative to
 * the working directory and switching to the local delimiter.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathRelativizer;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.CharUtils;

/**
 * Resolve the present working directory to the static mount point
 */
public class StaticMountResolver implements MountResolver {
    private final Path workdir;
    private final Local volume;

    /**
     * Read once when the class loads; CharUtils.toChar uses only the first character of the
     * preference value.
     */
    private static final String LOCAL_DELIMITER = PreferencesFactory.get().getProperty("local.delimiter");

    public StaticMountResolver(final Path workdir, final Local volume) {
        this.workdir = workdir;
        this.volume = volume;
    }

    @Override
    public Local resolve(final Path file) {
        // The working directory itself maps to the volume root, normalized with an empty relative
        // part.
        if(new SimplePathPredicate(workdir).test(file)) {
            return PathFilenameComposer.normalize(volume.getAbsolute(), "", CharUtils.toChar(LOCAL_DELIMITER));
        }
        // Relative path from home
        final String relative = PathRelativizer.relativize(workdir.getAbsolute(), file.getAbsolute()).replace(Path.DELIMITER, CharUtils.toChar(LOCAL_DELIMITER));
        return PathFilenameComposer.normalize(volume.getAbsolute(), relative, CharUtils.toChar(LOCAL_DELIMITER));
    }
}
