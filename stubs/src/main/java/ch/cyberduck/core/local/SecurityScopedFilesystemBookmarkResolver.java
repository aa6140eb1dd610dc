/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * Security scoped bookmarks of the sandbox. On this machine there is no sandbox and they are plain alias bookmarks.
 */
public class SecurityScopedFilesystemBookmarkResolver extends AliasFilesystemBookmarkResolver {
}
