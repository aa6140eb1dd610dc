/*
 * Turns a slash-separated filename into a Path under a working directory, building each parent
 * segment recursively as a directory.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathNormalizer;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class SimplePathNameComposer implements PathFilenameComposer {

    @Override
    public Path compose(final Path workdir, final String filename, final EnumSet<AbstractPath.Type> type) {
        // An empty name and a lone slash both resolve to the working directory, which ends the
        // recursion.
        if(StringUtils.isEmpty(filename)) {
            return workdir;
        }
        if(StringUtils.equals(String.valueOf('/'), filename)) {
            return workdir;
        }
        // Only the last segment gets the requested type; every ancestor is composed as a
        // directory.
        final Path parent = this.compose(workdir, PathNormalizer.parent(filename, '/'), EnumSet.of(AbstractPath.Type.directory));
        return new Path(parent, PathNormalizer.name(filename), type);
    }
}
