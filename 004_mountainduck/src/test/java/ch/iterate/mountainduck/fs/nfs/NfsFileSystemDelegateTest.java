/*
 * Calls the virtual file system of a volume mounted in online connect mode directly, the way the
 * kernel NFS client reaches it through the server, and checks each result against the server
 * folder on disk. Every test mounts a fresh server folder holding a.txt ("Hello") and b.txt
 * ("World!") and unmounts it when the try block closes the volume. Together they cover listing
 * with cookies and verifiers, lookup, reading, creating and writing with commit, mkdir, rename,
 * remove, setting timestamps, symlinks, file system statistics, locks on open and the NFS error
 * status thrown for each failure.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.nio.LocalLockFeature;
import ch.iterate.mountainduck.fs.ConnectMode;

import org.dcache.nfs.status.ExistException;
import org.dcache.nfs.status.NoEntException;
import org.dcache.nfs.status.NotEmptyException;
import org.dcache.nfs.status.StaleException;
import org.dcache.nfs.v4.xdr.nfs4_prot;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.DirectoryEntry;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.FsStat;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.security.auth.Subject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls on a volume of an online bookmark as the kernel NFS client makes them through the server
 */
public class NfsFileSystemDelegateTest {

    /**
     * A fresh folder per test, holding the server folder and the support folder.
     */
    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() {
        // Loads settings again before each test, so a default changed by one test, such as
        // fs.lock.enable, doesn't carry over.
        MountedVolume.preferences(temp);
    }

    @Test
    public void testListFolder() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            // Zero verifier and cookie 0 start the listing at its first entry.
            final DirectoryStream stream = volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L);
            final Map<String, Long> sizes = new HashMap<>();
            for(DirectoryEntry e : stream) {
                sizes.put(e.getName(), e.getStat().getSize());
                assertEquals(Stat.Type.REGULAR, e.getStat().type());
            }
            // Sizes come from each entry's own stat, 5 and 6 bytes for the fixtures, so no
            // separate getattr call is needed.
            assertEquals(Map.of("a.txt", 5L, "b.txt", 6L), sizes);
            // A client continuing after the first entry gets the other one
            final DirectoryEntry first = stream.iterator().next();
            final DirectoryStream rest = volume.vfs.list(volume.root, stream.getVerifier(), first.getCookie());
            final List<String> names = new ArrayList<>();
            rest.forEach(e -> names.add(e.getName()));
            // The listing order isn't fixed, so the expected single name is whichever fixture
            // didn't come first.
            assertEquals(List.of(first.getName().equals("a.txt") ? "b.txt" : "a.txt"), names);
            // A continuation with the verifier of the first listing returns the root's current
            // directory verifier.
            assertArrayEquals(volume.vfs.directoryVerifier(volume.root), rest.getVerifier());
        }
    }

    @Test
    public void testLookupRead() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final Inode file = volume.vfs.lookup(volume.root, "a.txt");
            assertEquals(5L, volume.vfs.getattr(file).getSize());
            final stateid4 state = new stateid4(new byte[12], 1);
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_READ, state);
            final byte[] data = new byte[64];
            assertEquals(5, volume.vfs.read(file, data, 0L, data.length));
            assertEquals("Hello", new String(data, 0, 5, StandardCharsets.UTF_8));
            // End of file
            assertEquals(-1, volume.vfs.read(file, data, 5L, data.length));
            volume.vfs.close(file, state);
        }
    }

    @Test
    public void testCreateWrite() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final Inode file = volume.vfs.create(volume.root, Stat.Type.REGULAR, "c.txt", new Subject(), 0644);
            final stateid4 state = new stateid4(new byte[12], 1);
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
            final byte[] data = "New file".getBytes(StandardCharsets.UTF_8);
            // All 8 bytes of "New file" are reported as written, and the commit over the same
            // range follows before close.
            assertEquals(data.length, volume.vfs.write(file, data, 0L, data.length, VirtualFileSystem.StabilityLevel.UNSTABLE).getBytesWritten());
            volume.vfs.commit(file, 0L, data.length);
            volume.vfs.close(file, state);
            assertArrayEquals(data, Files.readAllBytes(volume.folder.resolve("c.txt")));
            // A lookup of the new name returns the written size, so metadata matches what is on
            // disk.
            assertEquals(data.length, volume.vfs.getattr(volume.vfs.lookup(volume.root, "c.txt")).getSize());
        }
    }

    @Test
    public void testMkdir() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final Inode folder = volume.vfs.mkdir(volume.root, "folder", new Subject(), 0755);
            assertTrue(Files.isDirectory(volume.folder.resolve("folder")));
            assertEquals(Stat.Type.DIRECTORY, volume.vfs.getattr(folder).type());
            // Lookup returns an inode equal to the one mkdir returned, so the client gets the same
            // handle both ways.
            assertEquals(folder, volume.vfs.lookup(volume.root, "folder"));
        }
    }

    @Test
    public void testRename() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final Inode file = volume.vfs.lookup(volume.root, "a.txt");
            assertTrue(volume.vfs.move(volume.root, "a.txt", volume.root, "renamed.txt"));
            assertFalse(Files.exists(volume.folder.resolve("a.txt")));
            assertEquals("Hello", Files.readString(volume.folder.resolve("renamed.txt")));
            // The handle the client holds follows the file
            assertEquals(file, volume.vfs.lookup(volume.root, "renamed.txt"));
            assertEquals("renamed.txt", volume.vfs.reverse(file).getName());
        }
    }

    @Test
    public void testDelete() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            volume.vfs.remove(volume.root, "b.txt");
            assertFalse(Files.exists(volume.folder.resolve("b.txt")));
            // After remove, lookup of the removed name fails with NoEntException rather than
            // returning a cached entry.
            assertThrows(NoEntException.class, () -> volume.vfs.lookup(volume.root, "b.txt"));
        }
    }

    @Test
    public void testSetTimestamp() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final Inode file = volume.vfs.lookup(volume.root, "a.txt");
            final Stat stat = new Stat();
            // The same millisecond value has to come back both from the disk and from getattr.
            stat.setMTime(1262304000000L);
            volume.vfs.setattr(file, stat);
            assertEquals(1262304000000L, Files.getLastModifiedTime(volume.folder.resolve("a.txt")).toMillis());
            assertEquals(1262304000000L, volume.vfs.getattr(file).getMTime());
        }
    }

    @Test
    public void testSymlink() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            // A link to a file in the volume, given as the client's path in the mount
            final String target = volume.fs.getMountpoint().getAbsolute() + "/a.txt";
            final Inode link = volume.vfs.symlink(volume.root, "link.txt", target, new Subject(), 0777);
            assertEquals(volume.folder.resolve("a.txt"), Files.readSymbolicLink(volume.folder.resolve("link.txt")));
            assertEquals(Stat.Type.SYMLINK, volume.vfs.getattr(link).type());
            assertEquals(target, volume.vfs.readlink(link));
        }
    }

    @Test
    public void testFsStat() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            final FsStat stat = volume.vfs.getFsStat();
            // Capacity of the disk holding the server folder
            assertTrue(stat.getTotalSpace() <= Files.getFileStore(volume.folder).getTotalSpace());
            assertTrue(stat.getUsedSpace() > 0L && stat.getUsedSpace() < stat.getTotalSpace());
        }
    }

    @Test
    public void testOfficeDocumentLock() throws Exception {
        MountedVolume.preferences(temp).setDefault("fs.lock.enable", String.valueOf(true));
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            // The file is written after mounting; in online mode lookup finds it without any
            // listing first.
            Files.write(volume.folder.resolve("report.docx"), "Report".getBytes());
            final Inode file = volume.vfs.lookup(volume.root, "report.docx");
            final stateid4 state = new stateid4(new byte[12], 1);
            // With locking enabled, opening for writing locks the server file and close releases
            // the lock.
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
            assertNotNull(LocalLockFeature.getLock(volume.folder.resolve("report.docx")));
            volume.vfs.close(file, state);
            assertNull(LocalLockFeature.getLock(volume.folder.resolve("report.docx")));
        }
    }

    @Test
    public void testErrors() throws Exception {
        // A non-empty folder is created before mounting for the remove check below.
        Files.createDirectories(temp.resolve("server").resolve("full"));
        Files.write(temp.resolve("server").resolve("full").resolve("c.txt"), "c".getBytes());
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.online)) {
            assertThrows(NoEntException.class, () -> volume.vfs.lookup(volume.root, "missing.txt"));
            // Creating a name that already exists fails with ExistException, and so does making a
            // folder twice.
            assertThrows(ExistException.class, () -> volume.vfs.create(volume.root, Stat.Type.REGULAR, "a.txt", new Subject(), 0644));
            volume.vfs.mkdir(volume.root, "empty", new Subject(), 0755);
            assertThrows(ExistException.class, () -> volume.vfs.mkdir(volume.root, "empty", new Subject(), 0755));
            // Listing the folder makes its child known, so remove sees it isn't empty, throws
            // NotEmptyException and leaves c.txt on disk.
            volume.vfs.list(volume.vfs.lookup(volume.root, "full"), DirectoryStream.ZERO_VERIFIER, 0L);
            assertThrows(NotEmptyException.class, () -> volume.vfs.remove(volume.root, "full"));
            assertTrue(Files.exists(volume.folder.resolve("full").resolve("c.txt")));
            // A handle no longer known to the server
            assertThrows(StaleException.class, () -> volume.vfs.getattr(new NfsInodeMapper(new InodeMapper(null)).toInode(1000L)));
        }
    }
}
