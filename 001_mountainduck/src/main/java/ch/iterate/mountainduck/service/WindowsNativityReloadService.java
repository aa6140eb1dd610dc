/*
 * Implements the reload hook by logging the local folder and handing its absolute path to the
 * Windows Nativity utility's Explorer refresh.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import com.liferay.nativity.control.win.WindowsNativityUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowsNativityReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(WindowsNativityReloadService.class.getName());

    /**
     * The selected path and the change map are not read, so every call refreshes the whole local
     * folder.
     */
    public void reload(Path selected, Local local, Map<Path, Change> changes) {
        log.info("Notify file system change for folder {}", local);
        WindowsNativityUtil.refreshExplorer(local.getAbsolute());
    }
}
