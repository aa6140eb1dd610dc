/*
 * Resolves a remote path to the local file the user sees. It maps the path to an item identifier,
 * asks the file provider manager for that item's user-visible URL, and waits for the answer.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalNotfoundException;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;

import org.rococoa.ID;

public class FileProviderUserVisibleURLFindCallback implements CacheFindCallback {

    private final CallbackFileProviderManager provider;
    private final FileidMapper<String> fileid;

    public FileProviderUserVisibleURLFindCallback(final CallbackFileProviderManager provider, final FileidMapper<String> fileid) {
        this.provider = provider;
        this.fileid = fileid;
    }

    @Override
    public Local find(final Path file) throws BackgroundException {
        // The identifier is kept in a local variable so that it can also be used as the message of
        // the not-found exception below.
        final String itemIdentifier = fileid.getOrCreate(file);
        final NSURL userVisibleFile = (NSURL) CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
            @Override
            public void call(final ID completionHandler) {
                provider.getUserVisibleURLForItemIdentifier(itemIdentifier, completionHandler);
            }
        }, new CallbackFileProviderManager.CompletionHandlerTypeConverter(NSURL.class)).await(BackgroundActionState.running);
        // A null result means the manager returned no URL for this item, which is reported as
        // LocalNotfoundException rather than as a null return.
        if(null != userVisibleFile) {
            return LocalFactory.get(userVisibleFile.path());
        }
        throw new LocalNotfoundException(itemIdentifier);
    }
}
