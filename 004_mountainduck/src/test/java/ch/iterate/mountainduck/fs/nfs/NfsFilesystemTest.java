/*
 * Tests an NFS-backed volume mounted through MountedVolume in a temporary folder: where its
 * mountpoint appears, what its root lists, the volume icon it serves, and that its server listens
 * on loopback only while mounted. Before each test a preference swaps in KernelMountService, which
 * creates the mountpoint folder and records the server address, so tests can open sockets to that
 * address. Tests reach the filesystem through volume.vfs starting from volume.root. The assertions
 * expect the server folder to hold a.txt, containing "Hello", and b.txt.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.MountService;

import org.dcache.nfs.vfs.DirectoryEntry;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.Inode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

public class NfsFilesystemTest {

    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() {
        // The property names the MountService class to use, so mounts in these tests go to
        // KernelMountService. It is set again for each test because temp is a new folder each
        // time.
        MountedVolume.preferences(temp).setProperty("factory.mountservice.class", KernelMountService.class.getName());
    }

    @Test
    public void testConnect() throws Exception {
        // Volume icon of the bookmark's protocol in the application resources
        final java.nio.file.Path resources = Files.createDirectories(temp.resolve("Resources"));
        // The icon is four bytes long. The read in this test expects exactly 4 bytes back, so
        // changing the contents means changing both places.
        Files.write(resources.resolve("file.icns"), new byte[]{'i', 'c', 'n', 's'});
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            // The volume appears in the support folder
            assertTrue(volume.fs.getMountpoint().isDirectory());
            // The mountpoint is support/Volumes/<host name> under the temporary folder, which here
            // is support/Volumes/localhost.
            assertEquals(temp.resolve("support").resolve("Volumes").resolve("localhost").toString(), volume.fs.getMountpoint().getAbsolute());
            final Set<String> names = new HashSet<>();
            // A zero verifier with cookie 0 lists from the start of the directory. Names go into a
            // set, so the order of entries does not matter.
            for(DirectoryEntry e : volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L)) {
                names.add(e.getName());
            }
            assertEquals(Set.of("a.txt", "b.txt"), names);
            // The icon is served in the volume root
            final Inode icon = volume.vfs.lookup(volume.root, ".VolumeIcon.icns");
            final byte[] data = new byte[64];
            // The buffer holds 64 bytes, so a return of 4 shows that the read stops at the end of
            // the file, not at the end of the buffer.
            assertEquals(4, volume.vfs.read(icon, data, 0L, data.length));
            assertArrayEquals(new byte[]{'i', 'c', 'n', 's'}, Arrays.copyOf(data, 4));
        }
    }

    @Test
    public void testServiceOnLoopback() throws Exception {
        // Declared outside the try block so the same address can still be probed after the volume
        // is closed.
        final InetSocketAddress address;
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            // This static field is written by KernelMountService.mount while the volume is being
            // built, and each mount overwrites it.
            address = KernelMountService.address;
            assertTrue(address.getAddress().isLoopbackAddress());
            // The kernel client reaches the server
            try(Socket socket = new Socket(address.getAddress(), address.getPort())) {
                assertTrue(socket.isConnected());
            }
        }
        // Stopped on unmount, the listening socket closes shortly after
        final long deadline = System.currentTimeMillis() + 5000L;
        // Polls for up to 5 seconds. Each connection that succeeds means the server is still
        // listening, so the loop waits 50 ms and tries again. The first refused connection returns
        // and passes the test.
        while(System.currentTimeMillis() < deadline) {
            try(Socket socket = new Socket(address.getAddress(), address.getPort())) {
                Thread.sleep(50L);
            }
            catch(IOException e) {
                return;
            }
        }
        // Reached only if every connection attempt before the deadline succeeded.
        fail("Service still listening on " + address);
    }

    @Test
    public void testDisconnect() throws Exception {
        // Not in try-with-resources, because the test unmounts the volume itself and then checks
        // what is left behind.
        final MountedVolume volume = new MountedVolume(temp, ConnectMode.online);
        final Local mountpoint = volume.fs.getMountpoint();
        assertTrue(mountpoint.isDirectory());
        // KernelMountService.unmount does nothing, so removing the mountpoint folder is up to
        // fs.unmount itself.
        volume.fs.unmount();
        assertFalse(mountpoint.exists());
        // The volume no longer answers
        assertThrows(IOException.class, () -> volume.vfs.lookup(volume.root, "a.txt"));
        // Server files are left as they were
        assertEquals("Hello", Files.readString(volume.folder.resolve("a.txt")));
    }

    /**
     * The OS mount as the host does it: attaches the kernel client to the server address
     */
    public static final class KernelMountService implements MountService {
        /**
         * Static so that the test can read the address without a reference to the service
         * instance.
         */
        private static InetSocketAddress address;

        @Override
        public void mount(final Host bookmark, final InetSocketAddress address, final Path workdir, final Local volume, final Filesystem.Options options) throws BackgroundException {
            // Creates the mountpoint folder, which the tests require to be a directory.
            this.mkdir(volume);
            // Nothing is attached to the server. The address is only kept so a test can connect to
            // it as the kernel client would.
            KernelMountService.address = address;
        }

        @Override
        public void unmount(final Local volume) {
        }
    }
}
