/*
 * Tells the macOS workspace that a local folder changed so that Finder can refresh its view.
 * `reload` logs the selected path, then passes the local folder's absolute path, converted to NFD
 * and ending in the delimiter and a dot, to `noteFileSystemChanged`.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.unicode.NFDNormalizer;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Notify of change for Finder to reload view.
 */
public class WorkspaceReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(WorkspaceReloadService.class.getName());

    private final NSWorkspace workspace = NSWorkspace.sharedWorkspace();

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, Change> files) {
        if(log.isInfoEnabled()) {
            log.info(String.format("Notify file system change for folder %s", selected));
        }
        // For example, `/Users/x/Vol` with delimiter `/` becomes `/Users/x/Vol/.`, which refers to
        // the folder itself.
        workspace.noteFileSystemChanged(String.format("%s%s.", new NFDNormalizer().normalize(local.getAbsolute()).toString(), local.getDelimiter()));
    }
}
