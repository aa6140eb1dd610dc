/*
 * Gathers the error lists recorded in the local cache of each mounted filesystem and writes them
 * as one XML property list to a file in the application support directory. For each registered
 * filesystem, the errors key is read from its cache directory's metadata and merged into a single
 * dictionary. The merged dictionary is then written out. Write failures are logged and never
 * rethrown, so a dump cannot fail its caller.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.ErrorListMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.MetadataStorageFactory;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ErrorsMetdataDumpService implements ThreadDumpService {
    private static final Logger log = Logger.getLogger(ErrorsMetdataDumpService.class.getName());

    @Override
    public void dump() {
        final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
        final NSDictionary errors = new NSDictionary();
        // With no mounted filesystems the loop does nothing and an empty dictionary is still
        // written.
        for(Filesystem fs : registry.values()) {
            final LocalCache<?> cache = fs.getLocalCache();
            final ErrorListMetadataService<NSDictionary> metadata = new ErrorListMetadataService<>(cache.getDirectory(),
                    new DefaultMetadataService(MetadataStorageFactory.get()));
            // putAll lets a later filesystem's entry replace an earlier one that has the same key.
            errors.putAll(metadata.read(cache.getDirectory(), MetadataStorage.Key.errors).getHashMap());
        }
        // The file name is the lowercased application name with spaces removed plus ".errors", so
        // "My App" gives "myapp.errors".
        final Local file = LocalFactory.get(SupportDirectoryFinderFactory.get().find().getAbsolute(), String.format("%s.errors",
                StringUtils.replaceChars(StringUtils.lowerCase(PreferencesFactory.get().getProperty("application.name")), " ", "")));
        // Passing false to getOutputStream asks for a stream that does not append to the file.
        try(OutputStream out = file.getOutputStream(false)) {
            IOUtils.write(errors.toXMLPropertyList(), out, StandardCharsets.UTF_8);
        }
        catch(IOException | AccessDeniedException e) {
            log.error(String.format("Failure writing errors to %s", file));
        }
    }
}
