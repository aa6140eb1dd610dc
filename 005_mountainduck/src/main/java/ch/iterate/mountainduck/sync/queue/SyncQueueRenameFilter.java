/*
 * Upload filter for queued renames. It reuses all SyncQueueWriteFilter behaviour and changes only
 * how existence and attributes are looked up.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

public class SyncQueueRenameFilter extends SyncQueueWriteFilter {

    public SyncQueueRenameFilter(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata,
                                 final ReloadService reload, final Session<?> session, final UploadFilterOptions options) {
        // Both features are set after the parent constructor runs, replacing any finder or
        // attributes feature it configured. They fall back to the generic implementations when the
        // session has none.
        super(bookmark, cache, metadata, reload, session, options);
        // Use true file attributes for files
        this.withFinder(session.getFeature(Find.class, new DefaultFindFeature(session)));
        this.withAttributes(session.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(session)));
    }
}
