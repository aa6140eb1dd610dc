/*
 * Sets the alias of an operation's remote path and argument path to the file ID known for each. It
 * then reports whether the operation may proceed, based on which of those lookups succeeded.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileidMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set file ID as bookmark
 */
public class FileidOperationAliasResolver implements OperationAliasResolver {
    private static final Logger log = LogManager.getLogger(FileidOperationAliasResolver.class.getName());

    private final FileidMapper<String> fileid;

    public FileidOperationAliasResolver(final FileidMapper<String> fileid) {
        this.fileid = fileid;
    }

    @Override
    public boolean apply(final SerializableOperation operation) {
        // Both lookups always run, so a rename source also gets its alias. Delete returns true
        // even without an ID. Rename depends only on the argument having one, and every other kind
        // depends on the remote path. Example: a rename whose target has no ID returns false even
        // if the source was found.
        final boolean found = alias(operation.getRemote());
        final boolean target = alias(operation.getArg());
        switch(operation.getOperation()) {
            case delete:
                // Allow operation to fail if file alias was not found for delete from server operation
                return true;
            case rename:
                return target;
            default:
                return found;
        }
    }

    private boolean alias(final Path file) {
        // A null path, such as a missing argument, counts as not found.
        if(null == file) {
            return false;
        }
        try {
            // Set alias if we have a file ID
            file.setAlias(fileid.get(file));
            return true;
        }
        catch(NotfoundException e) {
            log.debug("No node identifier for {}", file);
            return false;
        }
    }
}
