/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.lang3.StringUtils;

public final class PathRelativizer {

    private PathRelativizer() {
    }

    /**
     * @param root Base path
     * @param path Path below base
     * @return Path relative to the root without leading delimiter, unchanged if not below the root
     */
    public static String relativize(final String root, final String path) {
        if(StringUtils.isBlank(root)) {
            return path;
        }
        if(StringUtils.equals(root, path)) {
            return StringUtils.EMPTY;
        }
        final String prefix = StringUtils.appendIfMissing(root, String.valueOf(Path.DELIMITER));
        if(StringUtils.startsWith(path, prefix)) {
            return StringUtils.removeStart(path, prefix);
        }
        return path;
    }
}
