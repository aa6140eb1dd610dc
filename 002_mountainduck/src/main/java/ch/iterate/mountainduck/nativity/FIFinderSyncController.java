/*
 * Binds the Objective-C FIFinderSyncController class through Rococoa so Java can open the system's
 * extension management interface and ask whether the extension is enabled.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public abstract class FIFinderSyncController extends NSObject {
    /**
     * Class proxy that receives the static call forwarded from showExtensionManagementInterface.
     */
    private static final _Class CLASS = Rococoa.createClass("FIFinderSyncController", _Class.class);

    public static void showExtensionManagementInterface() {
        CLASS.showExtensionManagementInterface();
    }

    public interface _Class extends ObjCClass {
        void showExtensionManagementInterface();
    }

    public abstract boolean isExtensionEnabled();
}
