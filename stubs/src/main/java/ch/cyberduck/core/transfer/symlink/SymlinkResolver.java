/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.symlink;

/**
 * Decides whether a symbolic link is followed or transferred as a link
 */
public interface SymlinkResolver<T> {
    /**
     * @return True to transfer the link itself instead of the file it points to
     */
    boolean resolve(T file);
}
