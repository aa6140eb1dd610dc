/*
 * Final cancel exception for excluded items, carrying the localized "Ignored" message from the
 * Disk table. Its withFile returns this exact type for chaining.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;

public final class SyncOperationExcludeException extends SyncOperationCanceledException {
    public SyncOperationExcludeException() {
        super(LocaleFactory.localizedString("Ignored", "Disk"));
    }

    @Override
    public SyncOperationExcludeException withFile(final Path file) {
        super.withFile(file);
        return this;
    }
}
