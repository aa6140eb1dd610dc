/*
 * Reports the indexer as idle to the background status listener each time a changes enumeration
 * page finishes. The page itself is only logged.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderChangesEnumerationObserverListener implements FileProviderChangesEnumerationObserver.Listener {
    private static final Logger log = LogManager.getLogger(FileProviderChangesEnumerationObserverListener.class.getName());
    private final BackgroundStatusListener listener;

    public FileProviderChangesEnumerationObserverListener(final BackgroundStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void finishWithPage(final NSData page) {
        log.debug("Finish with page {}", page);
        // Sends one idle refresh per finished page, whatever the page contains.
        listener.refresh(DirectoryIndexer.Status.idle);
    }
}
