/*
 * Opens a Finder information window for each given remote file. The callback first reloads the
 * files' cached attributes. Each remote path is then resolved to its local path in the mounted
 * volume, and a Finder AppleScript that opens the window for that path runs once per file, in list
 * order.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountResolver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the Finder information window for each file in the mounted volume.
 */
public class FinderInfoService implements InfoService {
    private static final Logger log = LogManager.getLogger(FinderInfoService.class.getName());

    @Override
    public void open(final Filesystem filesystem, final List<Path> files, final Reload callback) {
        // Cached attributes are dropped first, so the information window shows current values.
        callback.reload(files);
        final FilesystemMountResolver resolver = new FilesystemMountResolver(filesystem.getOperations());
        for(Path file : files) {
            final Local local = resolver.resolve(file);
            log.debug("Open information window for {}", local);
            // Backslashes and double quotes in the path are escaped for the AppleScript string
            // literal, so a path ending in say "hi" is written as say \"hi\" inside the script.
            final String script = "tell application \"Finder\"\n" +
                    "activate\n" +
                    String.format("open information window of (POSIX file \"%s\" as alias)\n",
                            StringUtils.replaceEach(local.getAbsolute(), new String[]{"\\", "\""}, new String[]{"\\\\", "\\\""})) +
                    "end tell";
            NSAppleScript.createWithSource(script).executeAndReturnError(null);
        }
    }
}
