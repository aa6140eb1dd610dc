/*
 * Joins a directory and a name into one path string or local file, adding a separator only where
 * the parent does not already end with one.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;

import java.util.EnumSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public interface PathFilenameComposer {

    static String compose(Path directory, String filename) {
        return String.format("%s%s%s", directory.getAbsolute(), directory.isRoot() ? StringUtils.EMPTY : '/', filename);
    }

    Path compose(Path directory, String name, EnumSet<AbstractPath.Type> type);

    static Local normalize(String volume, String file, char delimiter) {
        final String mount = FilenameUtils.normalizeNoEndSeparator(volume, '/' == delimiter);
        // normalizeNoEndSeparator keeps a trailing separator only on a root, so volume /Volumes/x/
        // plus f gives /Volumes/x/f, while volume / plus f gives /f.
        return LocalFactory.get(String.format("%s%s%s",
                mount, StringUtils.endsWith(mount, String.valueOf(delimiter)) ? StringUtils.EMPTY : delimiter, file));
    }
}
