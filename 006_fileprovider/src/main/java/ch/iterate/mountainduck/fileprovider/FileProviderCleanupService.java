/*
 * Removes File Provider domains and their metadata for bookmarks. Cleanup for a single bookmark
 * asks the prompt before removing a registered domain and then destroys that bookmark's metadata
 * storage. If the user declines, nothing at all is removed; when no domain is registered, only the
 * metadata is destroyed. Cleanup for a collection lists every registered domain and, after asking,
 * removes each one whose UUID matches no bookmark.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.Rococoa;

public class FileProviderCleanupService implements LocalCacheCleanupService {
    private static final Logger log = LogManager.getLogger(FileProviderCleanupService.class.getName());

    /**
     * A failure to look up domains is logged and counted as no domain rather than propagated.
     */
    public boolean exists(final Host bookmark) {
        try {
            return null != NSFileProviderDomain.find(bookmark);
        }
        catch(BackgroundException e) {
            log.error("Error {} listing file provider domains", e.toString());
            return false;
        }
    }

    public void cleanup(final Host bookmark, final Prompt callback) throws BackgroundException {
        final NSFileProviderDomain domain = NSFileProviderDomain.find(bookmark);
        if(domain != null) {
            if(!callback.confirm()) {
                return;
            }
            // Remove domain
            FileProviderCleanupService.remove(domain, 1);
        }
        log.warn("Delete metadata for {}", bookmark);
        new FileProviderMetadataStorage(bookmark).destroy();
    }

    /**
     * A null domain does nothing. Removal blocks in await until the completion handler reports
     * back. An OS version string starting with "11." uses the variant that takes mode; "11.6"
     * matches, while "12.1" or "10.15" use the variant without it.
     */
    public static void remove(final NSFileProviderDomain domain, final int mode) throws BackgroundException {
        if(domain != null) {
            CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                @Override
                public void call(final ID completionHandler) {
                    log.warn("Remove domain {} from provider manager", domain);
                    if(Factory.Platform.osversion.matches("(11)\\..*")) {
                        CallbackFileProviderManager.remove(domain, mode, completionHandler);
                    }
                    else {
                        CallbackFileProviderManager.remove(domain, completionHandler);
                    }
                }
            }, new CallbackFileProviderManager.CompletionHandlerTypeConverter<>(NSFileProviderService.class)
            ).await(BackgroundActionState.running);
        }
    }

    /**
     * A failed listing of domains propagates. A failure to remove one domain is only logged, so
     * the remaining domains are still processed. Declining the prompt skips only the domain being
     * asked about.
     */
    public void cleanup(final BookmarkCollection bookmarks, final Prompt callback) throws BackgroundException {
        final NSArray result = CallbackFileProviderManager.sync(
            CallbackFileProviderManager::list, new CallbackFileProviderManager.CompletionHandlerTypeConverter<NSArray>(NSArray.class)).await(BackgroundActionState.running);
        log.debug("Retrieved currently registered domains {}", result);
        NSEnumerator enumerator = result.objectEnumerator();
        NSObject next;
        while((next = enumerator.nextObject()) != null) {
            NSFileProviderDomain domain = Rococoa.cast(next, NSFileProviderDomain.class);
            final String uuid = NSFileProviderDomain.toUuid(domain);
            // A domain counts as orphaned when looking up its UUID among the bookmarks finds
            // nothing.
            if(null == bookmarks.lookup(uuid)) {
                if(callback.confirm()) {
                    log.warn("Remove orphaned domain {} with UUID {}", domain, uuid);
                    try {
                        remove(domain, 1);
                    }
                    catch(BackgroundException e) {
                        log.error("Error {} removing domain {}", e, domain);
                    }
                }
            }
        }
    }
}
