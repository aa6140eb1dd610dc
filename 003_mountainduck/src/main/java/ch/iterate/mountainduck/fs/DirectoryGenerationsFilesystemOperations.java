/*
 * Decorates FilesystemOperations so directory generation counters follow renames and deletes. The
 * updates run in finally blocks, so they happen whether or not the wrapped call throws. A renamed
 * directory loses its counter under the old path, the target's parent is incremented for any
 * rename, and the target itself is incremented too when it is a directory. A deleted directory's
 * counter is removed.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Map;
import java.util.Set;

/**
 * Implementation of FilesystemOperations decorators. Increment directory generation counter
 * after rename.
 */
public class DirectoryGenerationsFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {

    private final FilesystemDirectoryGenerations generations;

    public DirectoryGenerationsFilesystemOperations(final FilesystemOperations<Inode> proxy, final FilesystemDirectoryGenerations generations) {
        super(proxy);
        this.generations = generations;
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        try {
            return super.rename(file, target);
        }
        finally {
            // For example, renaming directory /a/x to /b/y removes the counter for /a/x and
            // increments /b and /b/y; the source parent /a is left unchanged.
            if(file.isDirectory()) {
                generations.remove(file);
            }
            generations.increment(target.getParent());
            if(file.isDirectory()) {
                generations.increment(target);
            }
        }
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        try {
            return super.delete(file, recursive);
        }
        finally {
            if(file.isDirectory()) {
                generations.remove(file);
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DirectoryGenerationsFilesystemOperations{");
        sb.append("generations=").append(generations);
        sb.append('}');
        return sb.toString();
    }
}
