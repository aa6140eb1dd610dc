/*
 * Creates the NativityControl through the implementation configured under
 * "factory.nativitycontrol.class". It points the control at a socket port file in the application
 * support directory and then connects. If creation throws FactoryException, a
 * DisabledNativityControl is returned instead. Its methods do nothing and answer false, null or an
 * empty folder set, so callers need no separate code path when no native extension is available.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.preferences.LocalSupportDirectoryFinderFactory;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.control.NativityMessage;

import java.util.Collections;
import java.util.Set;

public class NativityControlFactory extends Factory<NativityControl> {

    protected NativityControlFactory() {
        super("factory.nativitycontrol.class");
    }

    public static NativityControl get() {
        try {
            final NativityControl nativity = new NativityControlFactory().create();
            // Port file in application support directory
            nativity.setPortFilePath(LocalFactory.get(
                    LocalSupportDirectoryFinderFactory.get().find(), ".nativity.socket").getAbsolute());
            // The result of connect is not checked, so the returned control may not be connected
            // yet; services learn of the connection through socket open events.
            nativity.connect();
            return nativity;
        }
        catch(FactoryException e) {
            return new DisabledNativityControl();
        }
    }

    public static class DisabledNativityControl extends NativityControl {
        public void addFavoritesPath(final String path) {
        }

        @Override
        public boolean connect() {
            // Returning false makes FilesystemNativityService.connect throw
            // LocalAccessDeniedException.
            return false;
        }

        public boolean disconnect() {
            return false;
        }

        @Override
        public Set<String> getAllObservedFolders() {
            // An empty set makes getObservedFolders return no folders, so empty selections fall
            // back to the mount points.
            return Collections.emptySet();
        }

        public boolean load() throws Exception {
            return false;
        }

        public boolean loaded() {
            return false;
        }

        public void refreshFiles(final String[] files) {
        }

        public void removeFavoritesPath(final String path) {
        }

        public String sendMessage(final NativityMessage nativityMessage) {
            return null;
        }

        public void setFilterFolder(final String folder) {
        }

        @Override
        public void setFilterFolders(final String[] filterFolders) {
        }

        @Override
        public void setPortFilePath(final String portfile) {
        }

        public void setSystemFolder(final String folder) {
        }

        public boolean unload() throws Exception {
            return false;
        }
    }
}
