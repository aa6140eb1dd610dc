/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.download;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.SymlinkResolver;

/**
 * Download replacing an existing local file
 */
public class OverwriteFilter extends AbstractDownloadFilter {

    public OverwriteFilter(final SymlinkResolver<Path> symlinkResolver, final Session<?> session,
                           final AttributesFinder attribute, final DownloadFilterOptions options) {
        super(symlinkResolver, session, attribute, options);
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // Always written from the start
        return super.prepare(file, local, parent, progress).setAppend(false);
    }
}
