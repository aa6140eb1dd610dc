package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;

import java.util.Locale;
import java.util.function.Predicate;

/**
 * Matches paths by their absolute name only; type and attributes are ignored. With a
 * case-insensitive protocol, names that differ only in case match.
 */
public class FilenameMatchPathPredicate implements Predicate<Path> {

    /**
     * Absolute path as given, without case folding.
     */
    private final String absolute;

    private final Protocol.Case sensitivity;

    /**
     * Compares case-sensitively.
     */
    public FilenameMatchPathPredicate(final Path file) {
        this(file, Protocol.Case.sensitive);
    }

    public FilenameMatchPathPredicate(final Path file, final Protocol.Case sensitivity) {
        this(file.getAbsolute(), sensitivity);
    }

    /**
     * @param absolute Absolute path such as "/folder/file"
     */
    public FilenameMatchPathPredicate(final String absolute, final Protocol.Case sensitivity) {
        this.absolute = absolute;
        this.sensitivity = sensitivity;
    }

    @Override
    public boolean test(final Path file) {
        if(null == file) {
            // A null path never matches.
            return false;
        }
        // Both sides are folded with this predicate's sensitivity; the other path's protocol plays
        // no part.
        return this.toKey(absolute).equals(this.toKey(file.getAbsolute()));
    }

    /**
     * @param directory Parent directory
     * @return True if this path is below the directory at any depth; false for the directory itself
     */
    public boolean isChild(final Path directory) {
        return this.isChild(directory.getAbsolute());
    }

    /**
     * @param directory Parent directory reference
     * @return True if this path is below the directory at any depth; false for the directory itself
     */
    public boolean isChild(final FilenameMatchPathPredicate directory) {
        return this.isChild(directory.absolute);
    }

    private boolean isChild(final String directory) {
        // Example: the parent "/folder" gives the prefix "/folder/", so "/folder/a/b" is a child
        // and "/folderx/a" is not.
        final String parent = this.toKey(directory);
        final String child = this.toKey(absolute);
        // A path is not its own child.
        if(child.equals(parent)) {
            return false;
        }
        // The root already ends with the delimiter
        if(parent.endsWith(String.valueOf(Path.DELIMITER))) {
            return child.startsWith(parent);
        }
        return child.startsWith(parent + Path.DELIMITER);
    }

    /**
     * Key used for comparison; lower case for a case-insensitive protocol
     */
    private String toKey(final String path) {
        if(Protocol.Case.insensitive == sensitivity) {
            // Locale.ROOT makes the folding independent of the default locale, so "I" always
            // becomes "i".
            return path.toLowerCase(Locale.ROOT);
        }
        return path;
    }

    /**
     * Equal when the keys match, so references of any subclass for the same path are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof FilenameMatchPathPredicate)) {
            return false;
        }
        final FilenameMatchPathPredicate that = (FilenameMatchPathPredicate) o;
        return this.toKey(absolute).equals(that.toKey(that.absolute));
    }

    @Override
    public int hashCode() {
        // The hash uses the same key as equals, so with an insensitive protocol names that differ
        // only in case hash alike.
        return this.toKey(absolute).hashCode();
    }

    /**
     * The comparison key, which callers also use as a lookup key in persistent stores.
     */
    @Override
    public String toString() {
        return this.toKey(absolute);
    }
}
