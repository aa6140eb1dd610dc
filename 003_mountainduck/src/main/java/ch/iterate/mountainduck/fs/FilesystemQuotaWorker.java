/*
 * Reads the storage quota of a mount when the fs.quota.enable host preference is set. It raises a
 * desktop notification when the available space is at or below fs.quota.warning.bytes. A disabled
 * preference, a missing Quota feature and a failed lookup all yield Quota.unknown. A negative
 * available value is replaced by the unknown available value while the used figure is kept.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.DefaultProviderHelpService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.formatter.SizeFormatterFactory;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.worker.Worker;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemQuotaWorker extends Worker<Quota.Space> {
    private static final Logger log = LogManager.getLogger(FilesystemQuotaWorker.class.getName());

    private final FilesystemOperations<?> operations;

    public FilesystemQuotaWorker(final FilesystemOperations<?> operations) {
        this.operations = operations;
    }

    @Override
    public Quota.Space run(final Session<?> session) {
        if(HostPreferencesFactory.get(session.getHost()).getBoolean("fs.quota.enable")) {
            final Quota.Space space = this.read(session);
            log.debug("Determined quota {}", space);
            this.alert(space);
            return space;
        }
        return Quota.unknown;
    }

    private void alert(final Quota.Space space) {
        // With a threshold of 1048576, an available value of 1048576 bytes or fewer triggers the
        // notice. Its link is quota.notification.url when that preference is not blank, otherwise
        // the protocol's default help page. The message shows the available space formatted as a
        // size.
        if(space.available <= HostPreferencesFactory.get(operations.getHost()).getLong("fs.quota.warning.bytes")) {
            log.warn("Notify with soft quota warning for available space {}", space);
            NotificationServiceFactory.get().notify(
                    BookmarkNameProvider.toString(operations.getHost()),
                    StringUtils.isNotBlank(HostPreferencesFactory.get(operations.getHost()).getProperty("quota.notification.url"))
                            ? HostPreferencesFactory.get(operations.getHost()).getProperty("quota.notification.url")
                            : new DefaultProviderHelpService().help(operations.getHost().getProtocol()),
                    LocaleFactory.localizedString("Insufficient disk space", "Error"), MessageFormat.format(
                            LocaleFactory.localizedString("Only {0} available disk space", "Error"), SizeFormatterFactory.get().format(space.available)),
                    LocaleFactory.localizedString("Help", "Main"));
        }
    }

    private Quota.Space read(final Session<?> session) {
        try {
            final Quota feature = session.getFeature(Quota.class);
            if(null == feature) {
                return Quota.unknown;
            }
            final Quota.Space quota = feature.get();
            // Zero counts as valid. Only a negative available value from the server, for example
            // -1, is treated as bogus.
            if(quota.available >= 0) {
                return quota;
            }
            log.warn("Bogus available quota {} in server response", quota.available);
            return new Quota.Space(quota.used, Quota.unknown.available);
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure to determine quota. {}", e.getMessage());
            return Quota.unknown;
        }
    }

    @Override
    public String getActivity() {
        // The activity text names the mount's working directory.
        return MessageFormat.format(LocaleFactory.localizedString("Getting size of {0}", "Status"), operations.getWorkdir().getName());
    }
}
