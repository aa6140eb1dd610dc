/*
 * Uploads files from a local sync cache to the remote server as an upload filter that extends the
 * rename-existing filter, with its finder and attribute lookup replaced by versions built with the
 * same cache and metadata service. Per file, accept checks that the local copy exists, and prepare
 * takes the length from the cache and the timestamp in whole seconds. Apply then settles any clash
 * with an existing remote file, either by cancelling or by moving the remote copy to a dated name.
 * Complete writes the resulting remote attributes back into the cache metadata.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.UserDateFormatterFactory;
import ch.cyberduck.core.date.AbstractUserDateFormatter;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConflictException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.LocalNotfoundException;
import ch.cyberduck.core.exception.TransferCanceledException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.PathDictionary;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.DisabledUploadSymlinkResolver;
import ch.cyberduck.core.transfer.upload.RenameExistingFilter;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;

import com.dd.plist.NSDictionary;

import java.text.MessageFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SyncQueueWriteFilter extends RenameExistingFilter {
    private static final Logger log = Logger.getLogger(SyncQueueWriteFilter.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final ReloadService reload;
    private final Session<?> session;
    private final Preferences preferences = PreferencesFactory.get();

    public SyncQueueWriteFilter(final Host bookmark,
                                final LocalCache<?> cache,
                                final MetadataService<?> metadata,
                                final ReloadService reload,
                                final Session<?> session,
                                final UploadFilterOptions options) {
        super(new DisabledUploadSymlinkResolver(), session, options);
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.reload = reload;
        this.session = session;
        // The session's Find and AttributesFinder features are wrapped, with the default
        // implementations used when the session offers none; the rename probe in apply and the
        // attribute read in complete go through the inherited finder fields.
        this.withFinder(new SyncQueueUploadFilterFindService(bookmark, cache, metadata,
            session.getFeature(Find.class, new DefaultFindFeature(session))));
        this.withAttributes(new SyncQueueUploadFilterAttributesFinder(bookmark, cache, metadata,
            session.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(session))));
    }

    /**
     * A missing local file throws a cancellation instead of returning false, so it is not silently
     * skipped; every existing local file is accepted whatever the remote state.
     */
    public boolean accept(final Path file, final Local local, final TransferStatus parent) throws BackgroundException {
        if(!local.exists()) {
            throw new TransferCanceledException(local.getAbsolute());
        }
        return true;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        final TransferStatus status = super.prepare(file, local, parent, progress);
        // Length comes from the cache's recorded attributes rather than from the parent's status,
        // so the upload reports the size the cache holds.
        status.setLength(cache.getattr(local).getSize());
        // Milliseconds are truncated to whole seconds, e.g. 12345678 becomes 12345 and then
        // 12345000, dropping sub-second precision the remote side may not keep.
        status.setTimestamp(TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(local.attributes().getModificationDate())));
        return status;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // Only runs when prepare found a remote file at the target; new files need no conflict
        // handling.
        if(status.isExists()) {
            final PathAttributes expected = status.getRemote();
            // The remote attributes seen during prepare are compared against the metadata recorded
            // for the local file.
            switch(new MetadataConflictResolutionStrategy(cache, metadata).resolve(local, expected)) {
                case equal:
                    // Break if local and remote match
                    break;
                default:
                    // Conflict. Cancel transfer or rename existing remote file depending on configured action
                    if(TransferAction.cancel.equals(TransferAction.forName(preferences.getProperty("fs.sync.queue.conflict.action")))) {
                        throw new ConflictException(String.format("Sync conflict for file %s", local));
                    }
                    log.warn(String.format("Sync conflict for file %s", file));
                    // The notification shows the mounted local path, not the remote path.
                    if(preferences.getBoolean("fs.sync.notification.conflict")) {
                        NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark),
                            cache.toMount(file).getAbsolute(),
                            LocaleFactory.localizedString("Sync Conflict", "Disk"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable")
                        );
                    }
                    Path rename;
                    // A name is rebuilt until the finder reports nothing at it; each pass formats
                    // the current time again, so a retry can differ only once the formatted time
                    // changes.
                    do {
                        // The host's time zone is used when set, so the stamp in the new name
                        // matches the server's zone; otherwise the default formatter applies.
                        final TimeZone zone = session.getHost().getTimezone();
                        final AbstractUserDateFormatter formatter =
                            zone == null ? UserDateFormatterFactory.get() : UserDateFormatterFactory.get(zone.getID());
                        // For report.txt the pattern gets report, the formatted time, and .txt; a
                        // file without an extension gets an empty third argument.
                        final String format = MessageFormat.format(preferences.getProperty("queue.upload.file.rename.format"),
                            FilenameUtils.removeExtension(PathNormalizer.name(file.getName())),
                            formatter.getMediumFormat(System.currentTimeMillis(), false)
                                .replace('/', '-').replace(':', '-'),
                            StringUtils.isNotBlank(file.getExtension()) ? String.format(".%s", file.getExtension()) : StringUtils.EMPTY);
                        rename = new Path(file.getParent(), format, file.getType());
                    }
                    while(find.find(rename));
                    if(log.isInfoEnabled()) {
                        log.info(String.format("Rename existing file %s to %s", file, rename));
                    }
                    // Move to new name
                    final Move move = session.getFeature(Move.class);
                    // A fresh status marked as not existing is passed for the target, and the path
                    // returned by the move is used from here on rather than the requested name.
                    final Path target = move.move(file, rename, new TransferStatus().exists(false), new Delete.DisabledCallback(), new DisabledConnectionCallback());
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Clear exist flag for file %s", file));
                    }
                    // Reset overwrite flag
                    status.setExists(false);
                    final PathAttributes attributes = status.getRemote();
                    // The moved file gets a cache placeholder built from the attributes of the
                    // remote file as found before the move.
                    cache.placeholder(target, attributes);
            }
        }
    }

    @Override
    public void complete(final Path file, final Local local, final TransferOptions options, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        super.complete(file, local, options, status, listener);
        // Metadata is updated only after a complete upload; a partial or failed transfer leaves
        // the cache as it was.
        if(status.isComplete()) {
            PathAttributes attr;
            // The expiry state of the parent directory, with the window taken from preferences,
            // decides whether attributes are re-read from the server or built locally.
            switch(new CacheExpiryStatusService(cache, metadata).withExpiry(preferences.getLong("queue.upload.index.expire.ms")).getStatus(file.getParent()).getState()) {
                case unknown:
                case remote:
                    // Read updated attributes for remote path
                    attr = this.attribute.find(file);
                    break;
                default:
                    // Otherwise the attributes are built only from the uploaded length and the
                    // second-truncated timestamp from prepare.
                    attr = new PathAttributes();
                    // New target file written
                    attr.setSize(status.getLength());
                    // Without a Timestamp feature the modification date stays unset, since the
                    // server would not keep the value sent.
                    if(null == session.getFeature(Timestamp.class)) {
                        log.warn(String.format("Skip setting timestamp in metadata for %s", file));
                    }
                    else {
                        // Use timestamp set
                        attr.setModificationDate(status.getTimestamp());
                    }
                    break;
            }
            // Update metadata with changes from written file
            try {
                cache.setattr(local, file.getType(), attr);
            }
            catch(LocalAccessDeniedException | LocalNotfoundException e) {
                // If the local file cannot be reached, a path stored under the rename metadata key
                // is mapped to its local location and updated instead.
                final NSDictionary dict = metadata.read(local, MetadataStorage.Key.rename);
                if(dict != null) {
                    cache.setattr(cache.toLocal(new PathDictionary().deserialize(dict)), file.getType(), attr);
                }
                else {
                    // With no rename record, the failure is logged and not rethrown, so a finished
                    // upload is not reported as failed.
                    log.warn(String.format("Ignore failure updating metadata in cache for %s. %s", file, e.getDetail()));
                }
            }
        }
    }
}
