/*
 * Signals that a filesystem call was refused because the host is offline, as a cancellation with
 * localized connection-failed and offline messages.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.TransferCanceledException;

public final class ReachabilityOfflineException extends TransferCanceledException {

    public ReachabilityOfflineException() {
        super(LocaleFactory.localizedString("Connection failed", "Error"),
                LocaleFactory.localizedString("Offline", "Disk"));
    }

    /**
     * Narrows the return type so chained withFile calls keep this exception type.
     */
    @Override
    public ReachabilityOfflineException withFile(final Path file) {
        super.withFile(file);
        return this;
    }
}
