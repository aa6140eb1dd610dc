/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.features.Home;

import org.apache.commons.lang3.StringUtils;

import java.nio.file.Paths;
import java.util.EnumSet;

/**
 * Folder of the bookmark: its default path, relative paths starting at the home folder of the
 * user; the home folder of the user when no default path is set
 */
public class LocalHomeFeature implements Home {

    private final LocalSession session;

    public LocalHomeFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Path find() {
        return new Path(toLocal(session.getHost()).toString(), EnumSet.of(Path.Type.directory));
    }

    /**
     * @return Folder on the local disk named by the bookmark
     */
    public static java.nio.file.Path toLocal(final Host host) {
        final java.nio.file.Path home = Paths.get(System.getProperty("user.home"));
        final String path = host.getDefaultPath();
        if(StringUtils.isBlank(path)) {
            return home.toAbsolutePath().normalize();
        }
        if(path.startsWith(String.valueOf(Path.DELIMITER))) {
            return Paths.get(path).normalize();
        }
        final String relative = StringUtils.removeStart(StringUtils.removeStart(path, "~"), String.valueOf(Path.DELIMITER));
        return home.resolve(relative).toAbsolutePath().normalize();
    }
}
