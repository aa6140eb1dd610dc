/*
 * Loads a kernel extension through the native KextManagerLoadKextWithIdentifier function, bound
 * with JNA from the volume library, passing the identifier as a CFString and no dependency list.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.binding.foundation.CFArrayRef;
import ch.cyberduck.binding.foundation.CFStringRef;
import ch.cyberduck.binding.foundation.FoundationKitFunctions;
import ch.cyberduck.core.exception.BackgroundException;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class IOKitKextManagerService implements KextManager {

    public interface IOKitKextManagerLibrary extends Library {
        static IOKitKextManagerLibrary get() {
            return Native.load("volume", IOKitKextManagerLibrary.class);
        }

        int KextManagerLoadKextWithIdentifier(CFStringRef bundleId, CFArrayRef dependencyKextAndFileList);
    }

    @Override
    public void load(final String bundleId) throws BackgroundException {
        final CFStringRef id = CFStringRef.toCFString(bundleId);
        final int error = IOKitKextManagerLibrary.get().KextManagerLoadKextWithIdentifier(id, null);
        // The CFString is released once the call returns and before the result is checked, so a
        // failed load does not keep it.
        FoundationKitFunctions.library.CFRelease(id);
        // Any nonzero return becomes a MountAccessDeniedException carrying that code.
        if(0 != error) {
            throw new MountAccessDeniedException(error);
        }
    }
}
