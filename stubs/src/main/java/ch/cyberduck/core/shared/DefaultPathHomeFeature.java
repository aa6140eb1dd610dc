/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.features.Home;

import org.apache.commons.lang3.StringUtils;

import java.util.EnumSet;

/**
 * Folder named by the default path of the bookmark
 */
public class DefaultPathHomeFeature implements Home {

    private final Host host;

    public DefaultPathHomeFeature(final Host host) {
        this.host = host;
    }

    /**
     * @return Default path of the bookmark as an absolute folder, or null when not set
     */
    @Override
    public Path find() {
        final String path = host.getDefaultPath();
        if(StringUtils.isBlank(path)) {
            return null;
        }
        return toPath(Home.root(), path);
    }

    /**
     * @param home Folder a relative path starts from
     * @param path Absolute path, or relative path optionally starting with ~
     */
    static Path toPath(final Path home, final String path) {
        if(StringUtils.startsWith(path, String.valueOf(Path.DELIMITER))) {
            return new Path(PathNormalizer.normalize(path), EnumSet.of(Path.Type.directory));
        }
        String relative = path;
        if(StringUtils.startsWith(relative, "~")) {
            relative = StringUtils.removeStart(StringUtils.removeStart(relative, "~"), String.valueOf(Path.DELIMITER));
        }
        if(StringUtils.isBlank(relative)) {
            return home;
        }
        return new Path(PathNormalizer.normalize(home.getAbsolute() + Path.DELIMITER + relative), EnumSet.of(Path.Type.directory));
    }
}
