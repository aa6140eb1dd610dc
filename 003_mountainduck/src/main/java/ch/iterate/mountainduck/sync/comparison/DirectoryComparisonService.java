/*
 * Compares a folder's server and cached attributes by running the identifier checks of
 * ChecksumComparisonService first and falling back to modification timestamps. The bookmark's
 * protocol decides whether that timestamp fallback is allowed.
 */
package ch.iterate.mountainduck.sync.comparison;

import ch.cyberduck.core.Attributes;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Check Attributes for modification timestamp and checksum to compare the synchronization status of files.
 */
public class DirectoryComparisonService implements ComparisonService {
    private static final Logger log = LogManager.getLogger(DirectoryComparisonService.class.getName());

    private final Host bookmark;

    public DirectoryComparisonService(final Host bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public Comparison compare(final Attributes remote, final Attributes cached) {
        // Only a definite equal or notequal ends the comparison here; unknown and any other value
        // fall through to the timestamp rules.
        switch(new ChecksumComparisonService().compare(remote, cached)) {
            case notequal:
                return Comparison.notequal;
            case equal:
                return Comparison.equal;
        }
        // Protocols with explicit directory timestamps stop with unknown rather than comparing
        // folder times.
        switch(bookmark.getProtocol().getDirectoryTimestamp()) {
            case explicit:
                log.warn(String.format("Protocol %s does not allow comparison of timestamps on folders", bookmark.getProtocol()));
                return Comparison.unknown;
        }
        return new TimestampComparisonService().compare(remote, cached);
    }
}
