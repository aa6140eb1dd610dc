/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;

/**
 * Size, dates and mode of a file on the local disk. Links are not followed.
 */
public class LocalAttributesFinderFeature implements AttributesFinder {

    private final LocalSession session;

    public LocalAttributesFinderFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public PathAttributes find(final Path file, final ListProgressListener listener) throws BackgroundException {
        try {
            return toAttributes(Paths.get(file.getAbsolute()));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * @throws IOException when missing
     */
    static PathAttributes toAttributes(final java.nio.file.Path path) throws IOException {
        final PathAttributes attributes = new PathAttributes();
        BasicFileAttributes basic;
        try {
            final PosixFileAttributes posix = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            attributes.setPermission(new Permission(PosixModes.toMode(posix.permissions())));
            basic = posix;
        }
        catch(UnsupportedOperationException e) {
            basic = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        attributes.setSize(basic.size());
        attributes.setModificationDate(basic.lastModifiedTime().toMillis());
        attributes.setCreationDate(basic.creationTime().toMillis());
        attributes.setAccessedDate(basic.lastAccessTime().toMillis());
        return attributes;
    }
}
