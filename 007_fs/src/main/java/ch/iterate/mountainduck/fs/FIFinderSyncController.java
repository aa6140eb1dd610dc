/*
 * Exposes two class methods of the macOS FinderSync class FIFinderSyncController to Java through a
 * Rococoa proxy, so callers can open the system extension settings or ask whether the extension is
 * enabled.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public abstract class FIFinderSyncController extends NSObject {
    private static final _Class CLASS
            = Rococoa.createClass("FIFinderSyncController", _Class.class);

    public interface _Class extends ObjCClass {
        void showExtensionManagementInterface();

        boolean isExtensionEnabled();
    }

    public static void showExtensionManagementInterface() {
        CLASS.showExtensionManagementInterface();
    }

    public static boolean isExtensionEnabled() {
        return CLASS.isExtensionEnabled();
    }
}
