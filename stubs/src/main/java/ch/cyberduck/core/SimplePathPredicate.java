/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Objects;

/**
 * Matches paths with the same absolute path and kind (directory or not).
 */
public class SimplePathPredicate implements CacheReference<Path> {

    private final String absolute;
    private final boolean directory;

    public SimplePathPredicate(final Path file) {
        this.absolute = file.getAbsolute();
        this.directory = file.isDirectory();
    }

    @Override
    public boolean test(final Path file) {
        if(null == file) {
            return false;
        }
        return directory == file.isDirectory() && absolute.equals(file.getAbsolute());
    }

    /**
     * @return True if this path is below the directory
     */
    public boolean isChild(final SimplePathPredicate directory) {
        if(absolute.equals(directory.absolute)) {
            return false;
        }
        if(String.valueOf(Path.DELIMITER).equals(directory.absolute)) {
            return true;
        }
        return absolute.startsWith(directory.absolute + Path.DELIMITER);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof SimplePathPredicate)) {
            return false;
        }
        final SimplePathPredicate that = (SimplePathPredicate) o;
        return directory == that.directory && absolute.equals(that.absolute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(absolute, directory);
    }

    @Override
    public String toString() {
        return "SimplePathPredicate{" + absolute + '}';
    }
}
