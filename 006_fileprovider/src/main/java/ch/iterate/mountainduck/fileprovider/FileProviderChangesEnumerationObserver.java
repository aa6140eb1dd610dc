/*
 * Observer that receives callbacks from a changes enumeration by the File Provider system. Items
 * passed to didEnumerateItems are only cast and logged. When a page finishes, its anchor is stored
 * base64-encoded as the pending anchor under the root container identifier, and only then is the
 * listener told. An enumeration error produces only a log entry and no listener call.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSError;

public class FileProviderChangesEnumerationObserver extends Proxy implements NSFileProviderEnumerationObserver {
    private static final Logger log = LogManager.getLogger(FileProviderChangesEnumerationObserver.class.getName());

    private final MetadataService<String> metadata;
    private final Listener listener;

    /**
     * Called once per finished page, after the pending anchor for that page has been written.
     */
    public interface Listener {
        void finishWithPage(NSData page);
    }

    public FileProviderChangesEnumerationObserver(final MetadataService<String> metadata, final Listener listener) {
        this.metadata = metadata;
        this.listener = listener;
    }

    @Override
    public void didEnumerateItems(final NSArray updatedItems) {
        log.debug("didEnumerateItems:{}", updatedItems);
        NSEnumerator enumerator = updatedItems.objectEnumerator();
        NSObject next;
        while((next = enumerator.nextObject()) != null) {
            NSFileProviderItem item = Rococoa.cast(next, NSFileProviderItem.class);
            log.debug("Received item {}", item);
        }
    }

    @Override
    public void finishEnumeratingUpToPage(final NSData page) {
        log.debug("finishEnumeratingUpToPage: {}", page);

        // Save the latest anchor pending verification
        final NSDictionary dict = new NSDictionary();
        // The dictionary entry uses the name of the same key it is stored under.
        dict.put(MetadataStorage.Key.fp_anchor_pending.name(), page.base64Encoding());
        metadata.write("NSFileProviderRootContainerItemIdentifier", MetadataStorage.Key.fp_anchor_pending, dict);
        listener.finishWithPage(page);
    }

    @Override
    public void finishEnumeratingWithError(final NSError error) {
        // The error is mapped only to produce a readable log message. The pending anchor and the
        // listener are left untouched.
        log.error("Did finish enumerating with error {}", FileProviderErrorMapper.fromError(error).toString());
    }
}
