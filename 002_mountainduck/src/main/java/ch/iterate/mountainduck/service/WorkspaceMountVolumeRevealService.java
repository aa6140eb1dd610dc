/*
 * Reveals a local file in the Finder. A directory located directly inside the configured mount
 * directory gets its own selection call; every other file falls back to the inherited reveal.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.local.WorkspaceRevealService;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.unicode.NFDNormalizer;

public class WorkspaceMountVolumeRevealService extends WorkspaceRevealService {
    private final NSWorkspace workspace = NSWorkspace.sharedWorkspace();

    @Override
    public boolean reveal(final Local file) {
        // Locks on the NSWorkspace class for the whole reveal, including the inherited path.
        synchronized(NSWorkspace.class) {
            if(file.isDirectory() && file.getParent().equals(LocalFactory.get(PreferencesFactory.get().getProperty("mount.directory")))) {
                // Passes a null root path and the absolute path converted to Unicode NFD form.
                return workspace.selectFile(null, new NFDNormalizer().normalize(file.getAbsolute()).toString());
            }
            return super.reveal(file);
        }
    }
}
