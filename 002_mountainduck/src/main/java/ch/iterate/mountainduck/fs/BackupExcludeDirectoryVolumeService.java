/*
 * Supplies a local directory for each mounted bookmark by handing borrow and release straight to a
 * DirectoryVolumeService. On construction it also creates the volumes directory and tags it with
 * an extended attribute that excludes it from backups. The attribute value is a binary property
 * list holding one string.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.ExtendedAttributesMetadataStorage;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupExcludeDirectoryVolumeService implements VolumeService {

    private static final Logger log = LogManager.getLogger(BackupExcludeDirectoryVolumeService.class.getName());

    private final VolumeService proxy;

    /**
     * Takes both the volumes directory and the name suffix from the mount.directory and
     * mount.directory.suffix preferences.
     */
    public BackupExcludeDirectoryVolumeService() {
        this(LocalFactory.get(PreferencesFactory.get().getProperty("mount.directory")),
                PreferencesFactory.get().getProperty("mount.directory.suffix"));
    }

    public BackupExcludeDirectoryVolumeService(final Local volumes, final String suffix) {
        proxy = new DirectoryVolumeService(volumes, suffix);
        try {
            // Creates the directory first so that the attribute has a file to be written to.
            volumes.mkdir();
            // Mark the volumes directory as excluded from Time Machine backups
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryPropertyListWriter.write(new NSString("com.apple.backupd"), out);
            new ExtendedAttributesMetadataStorage().set(volumes,"com.apple.metadata:com_apple_backup_excludeItem", ByteBuffer.wrap(out.toByteArray()));
        }
        catch(IOException | AccessDeniedException e) {
            // The error is logged and not rethrown, so construction still succeeds and borrow and
            // release keep working without the backup exclusion.
            log.warn(String.format("Failure setting com.apple.metadata:com_apple_backup_excludeItem on directory %s", volumes));
        }
    }

    @Override
    public Local borrow(final Host bookmark) {
        return proxy.borrow(bookmark);
    }

    @Override
    public void release(final Local volume) {
        proxy.release(volume);
    }
}
