package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSURL;

import com.sun.jna.ptr.IntByReference;

import org.rococoa.Foundation;
import org.rococoa.ObjCClass;
import org.rococoa.ObjCObjectByReference;
import org.rococoa.Rococoa;

/**
 * Rococoa binding for the platform NSFileProviderManager.
 */
public abstract class NSFileProviderManager extends NSObject {

    private static final NSFileProviderManager._Class CLASS = Rococoa.createClass("NSFileProviderManager", NSFileProviderManager._Class.class);

    /**
     * NSFileProviderManager has several methods to perform operations on an individual item. In addition, each NSFileProviderManager instance can provide you with one or more NSFileProviderEnumerator instances if you want to enumerate items in the file provider.
     */
    public interface _Class extends ObjCClass {
        /**
         * Fetch the default manager.
         */
        NSFileProviderManager defaultManager();

        NSFileProviderManager managerForDomain(final NSFileProviderDomain domain);

        boolean checkDomainsCanBeStored_onVolumeAtURL_unsupportedReason_error(final IntByReference eligible,
                                                                              final NSURL url,
                                                                              final IntByReference unsupportedReason,
                                                                              final ObjCObjectByReference error);
    }

    public static NSFileProviderManager managerForDomain(final NSFileProviderDomain domain) {
        return CLASS.managerForDomain(domain);
    }

    // Directory for the extension to persist its state.
    public abstract NSURL stateDirectoryURLWithError(final ObjCObjectByReference error);

    /**
     * The temporary directory is where file provider extensions should provide fetched files to be moved into place.
     */
    public abstract NSURL temporaryDirectoryURLWithError(ObjCObjectByReference outError);

    /**
     * Return an enumerator for the items materialized on disk.
     */
    public abstract NSFileProviderEnumerator enumeratorForMaterializedItems();

    /**
     * Return an enumerator for the items pending synchronization.
     */
    public abstract NSFileProviderPendingSetEnumerator enumeratorForPendingItems();

    /**
     * Progress of all operations of the given kind.
     */
    public abstract NSProgress globalProgressForKind(final String progressKind);

    public abstract NSArray listAvailableTestingOperationsWithError(ObjCObjectByReference error);

    public abstract NSDictionary runTestingOperations_error(final NSArray operations,
                                                            final ObjCObjectByReference error);

    /**
     * Values passed to the system as disconnection option flags.
     */
    public static final class NSFileProviderManagerDisconnectionOptions {
        static int Temporary = 1;
        static int Delete = 0;
    }

    /**
     * Bit flags; several can be set at once, and None (0) means the volume is usable.
     */
    public static final class NSFileProviderVolumeUnsupportedReason {
        static int None = 0;

        /**
         * A volume is not supported for an unknown reason.
         */
        static int Unknown = 1;

        /**
         * A volume is not supported if it isn't formatted as APFS.
         */
        static int NonAPFS = 2;

        /**
         * A volume is not supported if it isn't fully protected by File Vault.
         */
        static int NonEncrypted = 4;

        /**
         * A volume is not supported if it is read-only.
         */
        static int ReadOnly = 8;

        /**
         * A volume is not supported if it is a network volume.
         */
        static int Network = 16;

        /**
         * A volume is not supported if it isn't configured to allow downloaded files to be quarantined.
         */
        static int Quarantined = 32;
    }

    /**
     * True only when the system call succeeds and reports no unsupported reason; any failure
     * yields false.
     */
    public static boolean checkDomainsCanBeStoredOnVolume(final NSURL url) {
        final ObjCObjectByReference error = new ObjCObjectByReference();
        final IntByReference eligible = new IntByReference();
        IntByReference unsupportedReason = new IntByReference();

        // Asks the runtime whether the class answers this selector on the running OS.
        final boolean selector = Foundation.send(CLASS.id(), "respondsToSelector:", boolean.class,
                Foundation.selector("checkDomainsCanBeStored:onVolumeAtURL:unsupportedReason:error:"));
        if(!selector) {
            return false;
        }
        // Runs the check; when the call reports failure the result is false.
        if(checkDomainsCanBeStoredOnVolume(eligible, url, unsupportedReason, error)) {
            return NSFileProviderVolumeUnsupportedReason.None == unsupportedReason.getValue();
        }
        return false;
    }

    /**
     * Out parameters are filled by the system: eligible, the reason bits and an error object.
     */
    public static boolean checkDomainsCanBeStoredOnVolume(final IntByReference eligible,
                                                          final NSURL url,
                                                          final IntByReference unsupportedReason,
                                                          final ObjCObjectByReference error) {
        return CLASS.checkDomainsCanBeStored_onVolumeAtURL_unsupportedReason_error(
                eligible,
                url,
                unsupportedReason,
                error);
    }
}
