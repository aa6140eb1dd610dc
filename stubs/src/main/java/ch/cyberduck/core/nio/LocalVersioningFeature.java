/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Versioning;
import ch.cyberduck.core.features.VersioningConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Previous versions of files kept in a hidden folder of the bookmark's folder that listings leave
 * out: the versions of a file are files named by the time they were saved, in a folder at the
 * file's relative path below the hidden folder
 */
public class LocalVersioningFeature implements Versioning {

    /**
     * Name of the hidden folder in the folder of the bookmark
     */
    static final String HIDDEN = ".versions";

    private final LocalSession session;

    public LocalVersioningFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public VersioningConfiguration getConfiguration(final Path container) {
        return new VersioningConfiguration(true);
    }

    /**
     * Moves the current contents into the hidden folder
     *
     * @return False when there is no file to keep
     */
    @Override
    public boolean save(final Path file) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        if(!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            final java.nio.file.Path versions = Files.createDirectories(toVersions(session.getHost(), path));
            long name = System.currentTimeMillis();
            while(Files.exists(versions.resolve(String.valueOf(name)))) {
                name++;
            }
            Files.move(path, versions.resolve(String.valueOf(name)));
            return true;
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public void revert(final Path version) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(version.getAbsolute());
        final java.nio.file.Path home = LocalHomeFeature.toLocal(session.getHost());
        try {
            Files.copy(path, home.resolve(home.resolve(HIDDEN).relativize(path.getParent())), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * @return Folder keeping the versions of the file
     */
    static java.nio.file.Path toVersions(final Host host, final java.nio.file.Path file) {
        final java.nio.file.Path home = LocalHomeFeature.toLocal(host);
        return home.resolve(HIDDEN).resolve(home.relativize(file));
    }

    /**
     * @return Version saved last or null
     */
    static java.nio.file.Path latest(final java.nio.file.Path versions) throws IOException {
        if(!Files.isDirectory(versions, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try(Stream<java.nio.file.Path> list = Files.list(versions)) {
            return list.filter(v -> Files.isRegularFile(v, LinkOption.NOFOLLOW_LINKS))
                    .max(Comparator.comparingLong(v -> Long.parseLong(v.getFileName().toString()))).orElse(null);
        }
    }
}
