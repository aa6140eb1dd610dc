/*
 * Collects the error metadata of every mounted filesystem that is not in online mode, merges it
 * into one property-list dictionary and writes that as XML into the log directory. Filesystems
 * whose root has no errors entry contribute nothing.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.features.Home;
import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorsMetadataDumpService implements ThreadDumpService {
    private static final Logger log = LogManager.getLogger(ErrorsMetadataDumpService.class.getName());

    @Override
    public void dump() {
        final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
        NSDictionary errors = new NSDictionary();
        // Entries are merged with putAll, so when two filesystems store the same key the one
        // visited later wins; with no matching filesystems an empty dictionary is still written.
        for(Filesystem fs : registry.values()) {
            if(fs.getMode() == ConnectMode.online) {
                continue;
            }
            // The error index is kept under the errors key of the root path.
            final MetadataService<Path> metadata = fs.getMetadataService();
            final NSDictionary dict = metadata.read(Home.root(), MetadataStorage.Key.errors);
            if(null != dict) {
                errors.putAll(dict.getHashMap());
            }
        }
        // The file name is the application name lowercased with spaces removed plus .errors; for
        // example "My App" gives myapp.errors, and a missing name gives null.errors.
        final Local file = LocalFactory.get(LogDirectoryFinderFactory.get().find().getAbsolute(),
            String.format("%s.errors",
                StringUtils.replaceChars(StringUtils.lowerCase(PreferencesFactory.get().getProperty("application.name")), " ", "")
            )
        );
        try (OutputStream out = file.getOutputStream(false)) {
            IOUtils.write(errors.toXMLPropertyList(), out, StandardCharsets.UTF_8);
        }
        catch(IOException | AccessDeniedException e) {
            log.error(String.format("Failure writing errors to %s", file));
        }
    }
}
