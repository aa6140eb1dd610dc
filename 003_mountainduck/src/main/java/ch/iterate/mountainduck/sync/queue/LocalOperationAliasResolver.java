/*
 * Gives an operation's paths a local bookmark alias. The same string, created from the local file,
 * is set both as the remote path's alias and as the local file's bookmark.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.iterate.mountainduck.service.LocalAliasResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set local bookmark alias from cache
 */
public class LocalOperationAliasResolver implements OperationAliasResolver {
    private static final Logger log = LogManager.getLogger(LocalOperationAliasResolver.class.getName());

    private final LocalAliasResolver alias;

    public LocalOperationAliasResolver(final LocalAliasResolver alias) {
        this.alias = alias;
    }

    @Override
    public boolean apply(final SerializableOperation operation) {
        // Always returns true, and delete sets no alias at all. Rename and symlink have no break:
        // after setting the argument alias from the local argument, they fall through and also set
        // the primary alias, as every other kind does.
        switch(operation.getOperation()) {
            case delete:
                // Allow delete operation with missing local
                break;
            case rename:
            case symlink:
                // Set local rename or link target bookmark
                final String bookmarkArg = alias.create(operation.getLocalArg());
                log.debug("Set alias {} for {}", bookmarkArg, operation.getArg());
                operation.getArg().setAlias(bookmarkArg);
                operation.getLocalArg().setBookmark(bookmarkArg);
            default:
                final String bookmark = alias.create(operation.getLocal());
                log.debug("Set alias {} for {}", bookmark, operation.getRemote());
                operation.getRemote().setAlias(bookmark);
                operation.getLocal().setBookmark(bookmark);
        }
        return true;
    }
}
