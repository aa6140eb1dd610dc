/*
 * Mounts the volume online with versioning enabled through the settings. It checks that Restore on
 * a.txt is disabled, overwrites the file through the NFS layer and waits for the server copy to
 * read "Changed". It then checks that Restore is enabled, chooses it, and waits for the server
 * copy to read "Hello" again. read looks at the server folder directly. overwrite writes through
 * the same NfsVirtualFileSystem that FinderVolume reaches by reflection.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.nio.LocalProtocol;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.nfs.NfsFilesystem;
import ch.iterate.mountainduck.fs.nfs.NfsVirtualFileSystem;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.dcache.nfs.v4.xdr.nfs4_prot;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Restore from the Finder context menu brings back the previous contents of a file kept on the server
 */
class RestoreMenuItemBuilderTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        // With versioning on the app keeps previous versions of files on the server
        volume = FinderVolume.mount(temp, new LocalProtocol(), ConnectMode.online, "versioning.enable=true");
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testRestore() throws Exception {
        // Nothing kept yet
        assertEquals(false, FinderVolume.item(volume.menu(volume.local("a.txt")), "Restore").get("enabled"));
        // The person saves new contents over a.txt in the volume
        this.overwrite("a.txt", "Changed");
        // Waiting on the server copy ensures the change reached the server before Restore is
        // looked at.
        LaunchedApplication.assertTrue(() -> "Changed".equals(read("a.txt")));
        final Map<String, Object> item = FinderVolume.item(volume.menu(volume.local("a.txt")), "Restore");
        assertEquals(true, item.get("enabled"));
        volume.select("Restore", volume.local("a.txt"));
        LaunchedApplication.assertTrue(() -> "Hello".equals(read("a.txt")));
    }

    /**
     * Any failure gives null, so the condition passed to assertTrue evaluates false instead of
     * throwing.
     */
    private static String read(final String name) {
        try {
            return Files.readString(volume.server.resolve(name));
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Finder writes the file through the volume, truncated first
     */
    private void overwrite(final String name, final String content) throws Exception {
        // The private field delegate of NfsFilesystem holds the virtual file system; the cast
        // assumes the volume is NFS-backed.
        final Field delegate = NfsFilesystem.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        final NfsVirtualFileSystem vfs = (NfsVirtualFileSystem) delegate.get(volume.fs);
        final Inode file = vfs.lookup(vfs.getRootInode(), name);
        // The same state object is passed to open and close of this write.
        final stateid4 state = new stateid4(new byte[12], 2);
        vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
        // Truncating to size 0 before writing at offset 0 matters for shorter contents: writing
        // "Hi" over "Hello" without it would leave "Hillo".
        final Stat truncate = new Stat();
        truncate.setSize(0L);
        vfs.setattr(file, truncate);
        final byte[] data = content.getBytes(StandardCharsets.UTF_8);
        vfs.write(file, data, 0L, data.length, VirtualFileSystem.StabilityLevel.UNSTABLE);
        vfs.close(file, state);
    }
}
