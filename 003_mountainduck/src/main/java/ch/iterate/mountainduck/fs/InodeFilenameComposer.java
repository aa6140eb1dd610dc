package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves a generic filename to a server path by looking up cached inodes of the parent folders.
 */
public class InodeFilenameComposer<Inode> implements PathFilenameComposer {

    private final FileidMapper<Inode> fileid;

    public InodeFilenameComposer(FileidMapper<Inode> fileid) {
        this.fileid = fileid;
    }

    /**
     * @param filename A generic path to a path. Not containing any server-specific fileid.
     * @return A new path specific to the server
     */
    @Override
    public Path compose(final Path workdir, final String filename, final EnumSet<AbstractPath.Type> type) {
        // A blank name and the root name "/" both resolve to the working directory itself.
        if(StringUtils.isBlank(filename)) {
            return workdir;
        }
        if (StringUtils.equals(String.valueOf('/'), filename)) {
            // Special case to pass list / to resolve to root folder
            return workdir;
        }
        try {
            // Parent folder already cached
            final Inode inode = fileid.get(this.compose(workdir, PathNormalizer.parent(filename, '/'), EnumSet.of(AbstractPath.Type.directory)));
            final Path f = new Path(fileid.reverse(inode), PathNormalizer.name(filename), type);
            try {
                // Path cached already
                return fileid.reverse(fileid.get(f));
            }
            catch(NotfoundException e) {
                return f;
            }
        }
        catch(NotfoundException e) {
            // The parent is composed again and the file is built under it without an inode lookup.
            final Path parent = this.compose(workdir, PathNormalizer.parent(filename, '/'), EnumSet.of(AbstractPath.Type.directory));
            return new Path(parent, PathNormalizer.name(filename), type);
        }
    }
}
