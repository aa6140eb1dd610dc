/*
 * Drives a volume mounted in selective connect mode through the virtual file system calls a client
 * makes, then checks what reaches the server folder, the local cache, the operation queue, the
 * history and the status shown to the user. Each test builds a fresh MountedVolume in its own temp
 * folder, with a server folder holding a.txt ("Hello", 5 bytes) and b.txt ("World!", 6 bytes), and
 * closing it in try-with-resources unmounts it. Uploads, downloads and indexing run in the
 * background, so tests poll with await until the queue is empty and the expected file or state
 * shows up. Settings are loaded again before each test, and a test that needs other settings sets
 * them as defaults before it constructs the volume. Network stands in for reachability so that a
 * test can take the host offline and bring it back.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.nio.LocalLockFeature;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.iterate.mountainduck.fs.nfs.MountedVolume;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.Operation;

import org.dcache.nfs.v4.xdr.nfs4_prot;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.security.auth.Subject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Smart synchronization through the volume
 */
public class SyncFilesystemOperationsTest {

    /**
     * JUnit gives each test a new folder, which holds both the server folder and the support
     * folder with volumes and cache, so no state on disk carries over between tests.
     */
    @TempDir
    java.nio.file.Path temp;

    /**
     * Loads the shared settings again before each test, so defaults changed by an earlier test are
     * reset; this has to run before a MountedVolume is built, because the mount reads these
     * settings.
     */
    @BeforeEach
    public void preferences() {
        MountedVolume.preferences(temp);
    }

    /**
     * Checks the condition every 50 ms and fails with "Timeout" once 20 seconds pass without it
     * holding; the deadline is only checked while the condition is false, so a condition that
     * turns true in time always passes.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20000L;
        while(!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "Timeout");
            Thread.sleep(50L);
        }
    }

    /**
     * Lists the root from the start, using the zero verifier and cookie 0, and sorts the names so
     * that assertions don't depend on the order the listing returns them in.
     */
    private static List<String> names(final MountedVolume volume) throws IOException {
        final List<String> names = new ArrayList<>();
        volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L).forEach(e -> names.add(e.getName()));
        return names.stream().sorted().collect(Collectors.toList());
    }

    /**
     * Open, read and close as the client does
     */
    private static void read(final MountedVolume volume, final Inode file) throws IOException {
        // Up to 64 bytes from offset 0 covers the whole of either fixture file, and in selective
        // mode this read is what brings a placeholder's content into the cache, as
        // testDownloadPlaceholder shows.
        final stateid4 state = new stateid4(new byte[12], 1);
        volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_READ, state);
        volume.vfs.read(file, new byte[64], 0L, 64);
        volume.vfs.close(file, state);
    }

    /**
     * Create, open, write and close as the client does
     */
    private static void write(final MountedVolume volume, final Inode parent, final String name, final byte[] data) throws IOException {
        // The file is created with mode 0644 for an empty subject and written at offset 0 with an
        // unstable write and no commit; after close, callers wait for the queue to empty and the
        // file to appear on the server.
        final Inode file = volume.vfs.create(parent, Stat.Type.REGULAR, name, new Subject(), 0644);
        final stateid4 state = new stateid4(new byte[12], 1);
        volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
        volume.vfs.write(file, data, 0L, data.length, VirtualFileSystem.StabilityLevel.UNSTABLE);
        volume.vfs.close(file, state);
    }

    /**
     * Rethrows as unchecked so that reverse can be called inside the BooleanSupplier lambdas
     * passed to await, which can't throw checked exceptions.
     */
    private static Path reverse(final MountedVolume volume, final Inode file) {
        try {
            return volume.vfs.reverse(file);
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void testWriteUpload() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            final byte[] data = "New file".getBytes(StandardCharsets.UTF_8);
            write(volume, volume.root, "c.txt", data);
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // Waits for both an empty queue and the file on the server, then compares bytes to
            // show the upload carried the content that was written through the volume.
            await(() -> 0 == operations.getQueue().size() && Files.exists(volume.folder.resolve("c.txt")));
            assertArrayEquals(data, Files.readAllBytes(volume.folder.resolve("c.txt")));
            // The upload has to be recorded in history as a write of c.txt that started locally.
            assertTrue(operations.getHistory().find(10).stream().anyMatch(item ->
                    item.operation == Operation.write && item.origin == FileHistory.Item.Origin.local && item.remote.getName().equals("c.txt")));
        }
    }

    @Test
    public void testSymlinkUpload() throws Exception {
        // Turns symlink support on as a default before mounting, since the preferences reset by
        // the setup method have just been applied and the volume reads them when it is built.
        MountedVolume.preferences(temp).setDefault("fs.symlink.enable", String.valueOf(true));
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            // The client gives the target as an absolute path inside the mountpoint; the server
            // link has to point at the server's a.txt, while readlink has to give back the
            // client's path unchanged.
            final String target = volume.fs.getMountpoint().getAbsolute() + "/a.txt";
            final Inode link = volume.vfs.symlink(volume.root, "link.txt", target, new Subject(), 0777);
            await(() -> 0 == volume.fs.getOperations().getQueue().size() && Files.isSymbolicLink(volume.folder.resolve("link.txt")));
            assertEquals(volume.folder.resolve("a.txt"), Files.readSymbolicLink(volume.folder.resolve("link.txt")));
            assertEquals(target, volume.vfs.readlink(link));
        }
    }

    @Test
    public void testNewFolderUpload() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            // A folder, a subfolder and a file inside the new folder are created before anything
            // is uploaded, so the queue has to create the parent folders on the server before the
            // file.
            final Inode folder = volume.vfs.mkdir(volume.root, "new", new Subject(), 0755);
            volume.vfs.mkdir(folder, "sub", new Subject(), 0755);
            final byte[] data = "In a new folder".getBytes(StandardCharsets.UTF_8);
            write(volume, folder, "c.txt", data);
            await(() -> 0 == volume.fs.getOperations().getQueue().size() && Files.exists(volume.folder.resolve("new/c.txt")));
            assertTrue(Files.isDirectory(volume.folder.resolve("new/sub")));
            assertArrayEquals(data, Files.readAllBytes(volume.folder.resolve("new/c.txt")));
        }
    }

    @Test
    public void testListAgain() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            assertEquals(List.of("a.txt", "b.txt"), names(volume));
            // Added on the server, listed again after the folder is invalidated
            Files.write(volume.folder.resolve("c.txt"), "c".getBytes());
            // c.txt was written straight into the server folder; invalidating the root makes the
            // next listing include it.
            volume.vfs.invalidate(volume.root);
            assertEquals(List.of("a.txt", "b.txt", "c.txt"), names(volume));
        }
    }

    @Test
    public void testDownloadPlaceholder() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            assertEquals(List.of("a.txt", "b.txt"), names(volume));
            final Inode file = volume.vfs.lookup(volume.root, "a.txt");
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // The cache file that stands for a.txt, which the assertions after the read inspect.
            final Local cached = operations.getLocalCache().toLocal(volume.vfs.reverse(file));
            // Listed but not yet read, so the file is only a placeholder with no content in the
            // cache.
            assertEquals(FileStatusService.SyncState.placeholder, operations.getStatus(volume.vfs.reverse(file), EnumSet.noneOf(FileStatusService.Status.Flags.class)).getState());
            final stateid4 state = new stateid4(new byte[12], 1);
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_READ, state);
            final byte[] data = new byte[64];
            // 5 is the length of "Hello"; the read downloads the file, so the cache then holds the
            // content and the status turns to synced.
            assertEquals(5, volume.vfs.read(file, data, 0L, data.length));
            volume.vfs.close(file, state);
            assertEquals("Hello", Files.readString(java.nio.file.Path.of(cached.getAbsolute())));
            assertEquals(FileStatusService.SyncState.synced, operations.getStatus(volume.vfs.reverse(file), EnumSet.noneOf(FileStatusService.Status.Flags.class)).getState());
        }
    }

    @Test
    public void testIndexer() throws Exception {
        // docs is created on the server before mounting, so the indexer that runs at mount finds
        // it together with the fixture files.
        Files.createDirectories(temp.resolve("server").resolve("docs"));
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // Remote paths are built from the server folder's path, because no inodes exist while
            // the client has not listed anything.
            final Path folder = new Path(volume.folder.toString(), EnumSet.of(AbstractPath.Type.directory));
            final Path file = new Path(folder, "a.txt", EnumSet.of(AbstractPath.Type.file));
            final Path docs = new Path(folder, "docs", EnumSet.of(AbstractPath.Type.directory));
            // Indexed on mount without the client listing the volume
            await(() -> operations.getLocalCache().toLocal(file).exists() && operations.getLocalCache().toLocal(docs).isDirectory());
            // Indexing creates cache entries without downloading content, so a.txt stays a
            // placeholder.
            assertEquals(FileStatusService.SyncState.placeholder, operations.getStatus(file, EnumSet.noneOf(FileStatusService.Status.Flags.class)).getState());
        }
    }

    @Test
    public void testConflict() throws Exception {
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            // Listing, looking up and reading put the server version "Hello" into the cache before
            // the server copy changes.
            volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L);
            final Inode file = volume.vfs.lookup(volume.root, "a.txt");
            read(volume, file);
            // Changed on the server since it was cached
            Files.writeString(volume.folder.resolve("a.txt"), "Changed on server");
            // The modification time is set a minute ahead, so the server copy is clearly newer
            // than the cached one no matter how coarse the file system's timestamps are.
            Files.setLastModifiedTime(volume.folder.resolve("a.txt"), FileTime.fromMillis(System.currentTimeMillis() + 60000L));
            // Local change through the volume
            final stateid4 write = new stateid4(new byte[12], 2);
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, write);
            // Setting size 0 truncates the file before the write, as a client does when it saves
            // over a file.
            final Stat truncate = new Stat();
            truncate.setSize(0L);
            volume.vfs.setattr(file, truncate);
            final byte[] change = "Local change".getBytes(StandardCharsets.UTF_8);
            volume.vfs.write(file, change, 0L, change.length, VirtualFileSystem.StabilityLevel.UNSTABLE);
            volume.vfs.close(file, write);
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            await(() -> 0 == operations.getQueue().size());
            // Both kept: the server version under a conflict name, the local change under the name
            assertEquals("Local change", Files.readString(volume.folder.resolve("a.txt")));
            final List<java.nio.file.Path> copies;
            try(Stream<java.nio.file.Path> files = Files.list(volume.folder)) {
                // The server version that was overwritten is kept as a copy whose name starts with
                // "a ("; exactly one such copy must exist, holding the server text.
                copies = files.filter(f -> f.getFileName().toString().startsWith("a (")).collect(Collectors.toList());
            }
            assertEquals(1, copies.size());
            assertEquals("Changed on server", Files.readString(copies.get(0)));
            // The notification service is the NotificationCenter, whose list of delivered
            // notifications must include one titled "Sync Conflict".
            assertTrue(((NotificationCenter) NotificationServiceFactory.get()).getDelivered().stream().anyMatch(n -> n.title.equals("Sync Conflict")));
        }
    }

    @Test
    public void testCacheQuota() throws Exception {
        final Preferences preferences = MountedVolume.preferences(temp);
        // The size-based cache strategy is enabled with a 7-byte limit, and the indexer runs every
        // second so that eviction happens within the await window.
        preferences.setDefault("fs.sync.cache.indexer.strategy.size.enable", String.valueOf(true));
        preferences.setDefault("fs.sync.cache.indexer.strategy.size.limit", String.valueOf(7L));
        preferences.setDefault("fs.sync.cache.indexer.period.seconds", String.valueOf(1L));
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L);
            final Inode a = volume.vfs.lookup(volume.root, "a.txt");
            final Inode b = volume.vfs.lookup(volume.root, "b.txt");
            // Download both, then use a.txt before b.txt
            read(volume, a);
            // Order a, b, a, then b after a 10 ms pause leaves b as the most recently used; the
            // pause keeps the last access times of the two files apart.
            read(volume, b);
            read(volume, a);
            Thread.sleep(10L);
            read(volume, b);
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // 11 bytes cached with a limit of 7: the least recently used is evicted
            await(() -> FileStatusService.SyncState.placeholder == operations.getStatus(reverse(volume, a), EnumSet.noneOf(FileStatusService.Status.Flags.class)).getState());
            assertEquals(0L, Files.size(java.nio.file.Path.of(operations.getLocalCache().toLocal(reverse(volume, a)).getAbsolute())));
            assertEquals(FileStatusService.SyncState.synced, operations.getStatus(reverse(volume, b), EnumSet.noneOf(FileStatusService.Status.Flags.class)).getState());
            assertEquals("World!", Files.readString(java.nio.file.Path.of(operations.getLocalCache().toLocal(reverse(volume, b)).getAbsolute())));
        }
    }

    @Test
    public void testPauseOffline() throws Exception {
        // Makes the reachability factory create Network, so the test decides when the host can be
        // reached.
        MountedVolume.preferences(temp).setDefault("factory.reachability.class", Network.class.getName());
        // The flag is static and outlives each test, so it is set back to reachable before
        // mounting.
        Network.reachable = true;
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // The registry gives the overall sync status title that the assertions below wait for.
            final FilesystemMountRegistry registry = FilesystemMountRegistry.get().register(volume.fs);
            // The first indexing of the volume is over before the server goes
            await(() -> "In Sync".equals(registry.getStatus().title));
            // Notifies every started monitor; the mount must then close and the status must change
            // to "Sync Paused".
            Network.change(false);
            await(() -> Filesystem.State.closed == volume.fs.getMountStatus() && "Sync Paused".equals(registry.getStatus().title));
            // Written while offline stays in the queue
            final byte[] data = "Offline".getBytes(StandardCharsets.UTF_8);
            write(volume, volume.root, "c.txt", data);
            // Gives any upload half a second to run, to show that nothing reaches the server while
            // offline and the write stays queued.
            Thread.sleep(500L);
            assertFalse(Files.exists(volume.folder.resolve("c.txt")));
            assertTrue(operations.getQueue().size() > 0);
            // Uploaded once the server is reachable again
            Network.change(true);
            // Once reachable again, the queue must drain, the file must arrive and the status must
            // go back to "In Sync", leaving the mount idle.
            await(() -> 0 == operations.getQueue().size() && Files.exists(volume.folder.resolve("c.txt")) && "In Sync".equals(registry.getStatus().title));
            assertArrayEquals(data, Files.readAllBytes(volume.folder.resolve("c.txt")));
            assertEquals(Filesystem.State.idle, volume.fs.getMountStatus());
            // Takes the volume out of the registry it was added to at the start of the test.
            registry.remove(volume.fs);
        }
    }

    @Test
    public void testOfficeDocumentLock() throws Exception {
        MountedVolume.preferences(temp).setDefault("fs.lock.enable", String.valueOf(true));
        // report.docx is put on the server before mounting so it appears in the first listing.
        Files.write(Files.createDirectories(temp.resolve("server")).resolve("report.docx"), "Report".getBytes());
        try(MountedVolume volume = new MountedVolume(temp, ConnectMode.selective)) {
            volume.vfs.list(volume.root, DirectoryStream.ZERO_VERIFIER, 0L);
            final Inode file = volume.vfs.lookup(volume.root, "report.docx");
            // Reading first caches the document, so the write-open below works on a synced file.
            read(volume, file);
            // Opened for editing: locked on the server for other users until saved and closed
            final stateid4 state = new stateid4(new byte[12], 2);
            // Opening for writing takes a lock on the server file, which getLock then returns.
            volume.vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
            assertNotNull(LocalLockFeature.getLock(volume.folder.resolve("report.docx")));
            final byte[] data = "Changed".getBytes(StandardCharsets.UTF_8);
            volume.vfs.write(file, data, 0L, data.length, VirtualFileSystem.StabilityLevel.UNSTABLE);
            volume.vfs.close(file, state);
            final FilesystemOperations<Inode> operations = volume.fs.getOperations();
            // The lock must be released only after closing, once the upload of the saved content
            // has finished and the queue is empty.
            await(() -> 0 == operations.getQueue().size() && null == LocalLockFeature.getLock(volume.folder.resolve("report.docx")));
            assertEquals("Changed", Files.readString(volume.folder.resolve("report.docx")));
        }
    }

    /**
     * Network reachability of the host, switched by the test
     */
    public static final class Network implements Reachability {
        /**
         * Volatile because the test thread writes it while threads of the mount read it through
         * isReachable.
         */
        private static volatile boolean reachable = true;
        /**
         * A concurrent set, because monitors add and remove callbacks from other threads while
         * change may be iterating over them.
         */
        private static final Set<Callback> callbacks = ConcurrentHashMap.newKeySet();

        /**
         * The flag is set before the callbacks run, so a callback that calls isReachable already
         * sees the new value.
         */
        static void change(final boolean reachable) {
            Network.reachable = reachable;
            callbacks.forEach(Callback::change);
        }

        @Override
        public boolean isReachable(final Host bookmark) {
            // The bookmark is ignored: a single flag serves every host.
            return reachable;
        }

        @Override
        public Monitor monitor(final Host bookmark, final Callback callback) {
            // A callback is only notified between start and stop of its monitor.
            return new Monitor() {
                @Override
                public Monitor start() {
                    callbacks.add(callback);
                    return this;
                }

                @Override
                public Monitor stop() {
                    callbacks.remove(callback);
                    return this;
                }
            };
        }
    }
}
