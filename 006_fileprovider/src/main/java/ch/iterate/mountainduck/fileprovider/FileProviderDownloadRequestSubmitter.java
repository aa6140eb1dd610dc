/*
 * Requests a background download of a remote file through the File Provider manager. The file's
 * attributes are first written through the cache callbacks so that the item carries current
 * metadata. The download is then requested for the item's identifier, which is created if it does
 * not exist yet. Finally a change for the file is signalled.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSIndexSet;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.cocoa.foundation.NSUInteger;

public class FileProviderDownloadRequestSubmitter implements QueueReadSubmitter {
    private static final Logger log = LogManager.getLogger(FileProviderDownloadRequestSubmitter.class.getName());

    private final FileProviderManagerInitializer provider;
    private final FileidMapper<String> fileid;
    private final CacheCallbacks callbacks;

    public FileProviderDownloadRequestSubmitter(final FileProviderManagerInitializer provider,
                                                final FileidMapper<String> fileid,
                                                final CacheCallbacks callbacks) {
        this.provider = provider;
        this.fileid = fileid;
        this.callbacks = callbacks;
    }

    public boolean read(final Local local, final Path file) throws BackgroundException {
        // Update file attributes before requesting download in background
        callbacks.setattr(file, file.attributes(), false);
        final CallbackFileProviderManager manager = provider.find();
        log.debug("Request download for file {}", file);
        CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
            @Override
            public void call(final ID completionHandler) {
                // A range with location NSNotFound and zero length asks for the whole item rather
                // than a byte range.
                manager.requestDownloadForItemWithIdentifier(fileid.getOrCreate(file),
                    NSRange.NSMakeRange(NSIndexSet.NSNotFound, new NSUInteger(0l)), completionHandler);
            }
        });
        // Signal change for file
        new SignalingFileProviderChangeCallback(provider, callbacks).invalidate(file);
        // Returns true once the request has been issued; failures surface as exceptions.
        return true;
    }
}
