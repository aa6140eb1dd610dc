/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.EnumSet;

/**
 * Contents of a folder on the local disk with their attributes, the hidden folder of versions left out
 */
public class LocalListService implements ListService {

    /**
     * Entries read before the listener is told
     */
    private static final int CHUNK = 100;

    private final LocalSession session;

    public LocalListService(final LocalSession session) {
        this.session = session;
    }

    @Override
    public AttributedList<Path> list(final Path directory, final ListProgressListener listener) throws BackgroundException {
        final java.nio.file.Path folder = Paths.get(directory.getAbsolute());
        if(!Files.isDirectory(folder)) {
            throw new NotfoundException(directory.getAbsolute());
        }
        final AttributedList<Path> list = new AttributedList<>();
        final java.nio.file.Path hidden = LocalHomeFeature.toLocal(session.getHost()).resolve(LocalVersioningFeature.HIDDEN);
        try(DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(folder)) {
            for(java.nio.file.Path child : stream) {
                if(child.equals(hidden)) {
                    continue;
                }
                try {
                    list.add(toPath(directory, child));
                }
                catch(IOException e) {
                    // Removed while listing
                    continue;
                }
                if(list.size() % CHUNK == 0) {
                    listener.chunk(directory, list);
                }
            }
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        listener.chunk(directory, list);
        return list;
    }

    @Override
    public void preflight(final Path directory) throws BackgroundException {
        final java.nio.file.Path folder = Paths.get(directory.getAbsolute());
        if(!Files.isDirectory(folder)) {
            throw new NotfoundException(directory.getAbsolute());
        }
        if(!Files.isReadable(folder)) {
            throw new ch.cyberduck.core.exception.AccessDeniedException(directory.getAbsolute());
        }
    }

    /**
     * @return Remote path of the local file with its type and attributes
     */
    static Path toPath(final Path parent, final java.nio.file.Path child) throws IOException {
        final String name = child.getFileName().toString();
        if(Files.isSymbolicLink(child)) {
            final EnumSet<Path.Type> type = Files.isDirectory(child)
                    ? EnumSet.of(Path.Type.directory, Path.Type.symboliclink) : EnumSet.of(Path.Type.file, Path.Type.symboliclink);
            final Path link = new Path(parent, name, type, LocalAttributesFinderFeature.toAttributes(child));
            final java.nio.file.Path target = child.resolveSibling(Files.readSymbolicLink(child)).normalize();
            link.setSymlinkTarget(new Path(target.toString(), Files.isDirectory(target) ? EnumSet.of(Path.Type.directory) : EnumSet.of(Path.Type.file)));
            return link;
        }
        final EnumSet<Path.Type> type = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) ? EnumSet.of(Path.Type.directory) : EnumSet.of(Path.Type.file);
        return new Path(parent, name, type, LocalAttributesFinderFeature.toAttributes(child));
    }
}
