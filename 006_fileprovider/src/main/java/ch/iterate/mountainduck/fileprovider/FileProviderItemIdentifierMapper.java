/*
 * Resolves item identifiers to paths and handles the system's root and trash container identifiers
 * itself before deferring to the inherited mapping. It also generates fresh random identifiers for
 * new files.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.AlphanumericRandomStringService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.RandomStringService;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.ItemIdentifierMapper;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderItemIdentifierMapper extends ItemIdentifierMapper {
    private static final Logger log = LogManager.getLogger(FileProviderItemIdentifierMapper.class.getName());

    private final WorkdirRetrieval workdir;
    private final RandomStringService random;

    public FileProviderItemIdentifierMapper(final Host bookmark, final WorkdirRetrieval workdir,
                                            final MetadataService<String> metadata) {
        super(bookmark, workdir, metadata);
        this.workdir = workdir;
        // Generated identifiers are 12-character alphanumeric strings.
        this.random = new AlphanumericRandomStringService(12);
    }

    @Override
    public Path reverse(final String itemIdentifier) throws NotfoundException {
        // The root container has no stored mapping; it resolves to the current working directory.
        if(Objects.equals(itemIdentifier, "NSFileProviderRootContainerItemIdentifier")) {
            return workdir.getWorkdir();
        }
        // The trash has no path, so resolving it fails with not-found. toError in the error mapper
        // then turns that into the opaque Cocoa error for this identifier.
        if(Objects.equals(itemIdentifier, "NSFileProviderTrashContainerItemIdentifier")) {
            throw new NotfoundException("NSFileProviderTrashContainerItemIdentifier");
        }
        return super.reverse(itemIdentifier);
    }

    /**
     * Only returns a new random string. Nothing is recorded and uniqueness is not checked, so the
     * caller has to store any mapping.
     */
    public String generateIdentifier(final Path file) {
        final String itemIdentifier = random.random();
        log.debug("Generated item identifier {} for {}", itemIdentifier, file);
        return itemIdentifier;
    }
}
