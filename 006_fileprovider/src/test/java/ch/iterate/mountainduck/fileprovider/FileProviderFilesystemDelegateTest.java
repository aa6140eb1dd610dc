/*
 * Calls the handler that the program exports to the File Provider extension, in the way the system
 * daemon would. The bookmark points at a local server folder holding a.txt, sub/b.txt and a random
 * large.bin. Each request gets an Items, Changes or Completion object from FileProviderHost. Items
 * and Completion are awaited for up to 30 seconds before the test checks the reply. For writes,
 * the test then polls the server folder until the background transfer has arrived. Item
 * identifiers are only known from listings, so the helpers item, list and identifier look them up
 * first, and each test unmounts in close.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.Rococoa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

public class FileProviderFilesystemDelegateTest {

    @TempDir
    Path temporary;

    private FileProviderHost host;
    private FileProviderFilesystem fs;
    private CallbackFileProviderHandler handler;
    /**
     * Three blocks of 4096 bytes, filled with new random bytes on every run, so a partial fetch
     * can be compared at known offsets.
     */
    private final byte[] content = new byte[3 * 4096];

    @BeforeEach
    public void setup() throws Exception {
        host = new FileProviderHost(temporary);
        // Filled before large.bin is written, so the server file and this array hold the same
        // bytes.
        new Random().nextBytes(content);
        Files.writeString(host.server.resolve("a.txt"), "Hello");
        Files.createDirectories(host.server.resolve("sub"));
        Files.writeString(host.server.resolve("sub").resolve("b.txt"), "World");
        Files.write(host.server.resolve("large.bin"), content);
        // connect returns only after the indexer started by the mount has reported busy, and after
        // the indexer has been flushed. The handler is resolved by the bookmark's UUID in the
        // daemon's exported map, so it is taken after the mount.
        fs = host.connect();
        handler = host.handler();
    }

    @AfterEach
    public void close() throws Exception {
        // Unmounts the volume that setup mounted.
        fs.unmount();
    }

    @Test
    public void testEnumerateItems() throws Exception {
        final FileProviderHost.Items root = new FileProviderHost.Items();
        // The suggested page size is 100, so all three root entries are expected in this single
        // enumeration.
        handler.enumerateItemsFor_request_context_page("NSFileProviderRootContainerItemIdentifier", null, root, null);
        // Blocks until finish_error is called, and throws IllegalStateException after 30 seconds.
        root.await();
        assertNull(root.error);
        assertEquals(Set.of("a.txt", "large.bin", "sub"), root.items.stream().map(NSFileProviderItem::filename).collect(Collectors.toSet()));
        // Folder not listed before
        final FileProviderHost.Items sub = this.list(root.items.stream().filter(item -> "sub".equals(item.filename())).findFirst().orElseThrow().itemIdentifier());
        assertNull(sub.error);
        assertEquals(Set.of("b.txt"), sub.items.stream().map(NSFileProviderItem::filename).collect(Collectors.toSet()));
    }

    @Test
    public void testFetchContents() throws Exception {
        // The destination exists as an empty file beforehand. The handler receives only bookmark
        // data for it, as the daemon would pass it.
        final Path destination = Files.createFile(temporary.resolve("a.download"));
        final FileProviderHost.Completion completion = new FileProviderHost.Completion();
        handler.fetchContentsFor_version_request_destination_completion(this.identifier("NSFileProviderRootContainerItemIdentifier", "a.txt"), null,
                Rococoa.create(NSFileProviderRequest.class), FileProviderHost.bookmark(destination), completion);
        assertNull(completion.await().error);
        assertEquals("a.txt", completion.item.filename());
        assertEquals("Hello", Files.readString(destination));
        // Partial: the block holding the range, as aligned by the system
        final Path partial = Files.createFile(temporary.resolve("large.download"));
        final FileProviderHost.Completion part = new FileProviderHost.Completion();
        handler.fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(this.identifier("NSFileProviderRootContainerItemIdentifier", "large.bin"), null,
                Rococoa.create(NSFileProviderRequest.class), new NSRange(5000, 10), 4096, FileProviderHost.bookmark(partial), part);
        assertNull(part.await().error);
        final byte[] fetched = Files.readAllBytes(partial);
        // The file ends where the fetched block ends (8192), because the block is written at its
        // own offset within the file.
        assertEquals(2 * 4096, fetched.length);
        // Only the fetched block is compared; the first 4096 bytes of the destination are not
        // checked.
        assertArrayEquals(Arrays.copyOfRange(content, 4096, 2 * 4096), Arrays.copyOfRange(fetched, 4096, 2 * 4096));
    }

    @Test
    public void testCreateItem() throws Exception {
        final FileProviderHost.Completion folder = new FileProviderHost.Completion();
        // Created with no changed fields and no contents, so the new folder is empty.
        handler.createItemWithBasedOn_fields_contents_options_request_completion(
                FileProviderHost.template("NSFileProviderRootContainerItemIdentifier", "New Folder", NSFileProviderItem.UTType.UTTypeFolder),
                0, null, 0, Rococoa.create(NSFileProviderRequest.class), folder);
        assertNull(folder.await().error);
        assertEquals("New Folder", folder.item.filename());
        // The folder is created on the server in the background, so this polls up to 300 times,
        // every 100 ms.
        FileProviderHost.await(() -> Files.isDirectory(host.server.resolve("New Folder")));
        // A file saved in the new folder
        final Path contents = Files.writeString(temporary.resolve("staged"), "Contents");
        final FileProviderHost.Completion file = new FileProviderHost.Completion();
        // The parent is the identifier the completion returned for the new folder. The Contents
        // field with a bookmark of the staged file carries the data.
        handler.createItemWithBasedOn_fields_contents_options_request_completion(
                FileProviderHost.template(folder.item.itemIdentifier(), "c.txt", NSFileProviderItem.UTType.UTTypeData),
                NSFileProviderItemFields.NSFileProviderItemContents, FileProviderHost.bookmark(contents), 0, Rococoa.create(NSFileProviderRequest.class), file);
        assertNull(file.await().error);
        assertEquals("c.txt", file.item.filename());
        assertEquals("Contents", Files.readString(host.server.resolve("New Folder").resolve("c.txt")));
    }

    @Test
    public void testCreateSymlink() throws Exception {
        // Turns on symlink handling for this test only. FileProviderHost installs a new
        // Preferences object for each test, so the setting does not carry over.
        PreferencesFactory.get().setProperty("fs.symlink.enable", true);
        final FileProviderFilesystemDelegate.InternalFileProviderItem template = FileProviderHost.template("NSFileProviderRootContainerItemIdentifier", "link", NSFileProviderItem.UTType.UTTypeSymbolicLink);
        // The target is relative to the folder holding the link.
        template.setSymlinkTargetPath("a.txt");
        final FileProviderHost.Completion link = new FileProviderHost.Completion();
        handler.createItemWithBasedOn_fields_contents_options_request_completion(template, 0, null, 0, Rococoa.create(NSFileProviderRequest.class), link);
        assertNull(link.await().error);
        assertTrue(link.item.contentType().conformsToType(NSFileProviderItem.UTType.UTTypeSymbolicLink));
        // The returned item reports the target as an absolute path inside the mountpoint, which is
        // the mountpoint followed by /a.txt.
        assertEquals(fs.getMountpoint().getAbsolute() + "/a.txt", link.item.symlinkTargetPath());
        FileProviderHost.await(() -> Files.isSymbolicLink(host.server.resolve("link")));
        // On the server, the link points at the absolute path of the server's own a.txt.
        assertEquals(host.server.resolve("a.txt"), Files.readSymbolicLink(host.server.resolve("link")));
    }

    @Test
    public void testModifyItem() throws Exception {
        final String itemIdentifier = this.identifier("NSFileProviderRootContainerItemIdentifier", "a.txt");
        // Renamed in Finder
        final FileProviderFilesystemDelegate.InternalFileProviderItem renamed = FileProviderHost.template("NSFileProviderRootContainerItemIdentifier", "renamed.txt", NSFileProviderItem.UTType.UTTypeData)
                .withItemIdentifier(itemIdentifier);
        final FileProviderHost.Completion rename = new FileProviderHost.Completion();
        handler.modifyItem_baseVersion_changedFields_contents_options_request_completion(renamed, null,
                NSFileProviderItemFields.NSFileProviderItemFilename, null, 0, Rococoa.create(NSFileProviderRequest.class), rename);
        assertNull(rename.await().error);
        assertEquals("renamed.txt", rename.item.filename());
        // Both conditions must hold together, so that a copy leaving a.txt behind does not count
        // as a rename.
        FileProviderHost.await(() -> Files.exists(host.server.resolve("renamed.txt")) && !Files.exists(host.server.resolve("a.txt")));
        // Saved with new contents
        final FileProviderHost.Completion save = new FileProviderHost.Completion();
        // The same template, now named renamed.txt, is sent again with only the Contents field
        // flagged.
        handler.modifyItem_baseVersion_changedFields_contents_options_request_completion(renamed, null,
                NSFileProviderItemFields.NSFileProviderItemContents, FileProviderHost.bookmark(Files.writeString(temporary.resolve("staged"), "Changed")), 0,
                Rococoa.create(NSFileProviderRequest.class), save);
        assertNull(save.await().error);
        assertEquals("Changed", Files.readString(host.server.resolve("renamed.txt")));
    }

    @Test
    public void testDeleteItem() throws Exception {
        final FileProviderHost.Completion completion = new FileProviderHost.Completion();
        handler.deleteItemWith_baseVersion_options_request_completion(this.identifier("NSFileProviderRootContainerItemIdentifier", "sub"), null,
                NSFileProviderDeleteItemOptions.NSFileProviderDeleteItemRecursive, Rococoa.create(NSFileProviderRequest.class), completion);
        assertNull(completion.await().error);
        FileProviderHost.await(() -> !Files.exists(host.server.resolve("sub")));
        // The sibling a.txt must survive the delete.
        assertTrue(Files.exists(host.server.resolve("a.txt")));
    }

    @Test
    public void testMaterializedAndPendingItemsDidChange() throws Exception {
        final NSFileProviderItem a = this.list("NSFileProviderRootContainerItemIdentifier").items.stream()
                .filter(item -> "a.txt".equals(item.filename())).findFirst().orElseThrow();
        // Listing an item alone does not count as downloading it.
        assertFalse(this.item(a.itemIdentifier()).isDownloaded());
        // Downloaded by the system
        host.daemon.materialized.add(a);
        handler.materializedItemsDidChange();
        assertTrue(this.item(a.itemIdentifier()).isDownloaded());
        // Remove Download chosen in Finder: the system is asked to evict the file
        host.daemon.materialized.clear();
        // The action identifier is the application.identifier preference followed by
        // .fileprovider.action.evict. A null return means the action was accepted.
        assertNull(handler.performActionWith_onItemsWithIdentifiers(String.format("%s.fileprovider.action.evict", PreferencesFactory.get().getProperty("application.identifier")),
                NSArray.arrayWithObjects(a.itemIdentifier())));
        // The eviction reaches the daemon in the background, so this polls for it.
        FileProviderHost.await(() -> host.daemon.evicted.contains(a.itemIdentifier()));
        handler.materializedItemsDidChange();
        assertFalse(this.item(a.itemIdentifier()).isDownloaded());
        // The status bar shows the system catching up with pending items
        host.indexer.clear();
        handler.pendingItemsDidChange();
        // poll without a timeout returns null when the queue is empty, so busy and then idle must
        // already be queued when pendingItemsDidChange returns.
        assertEquals(DirectoryIndexer.Status.busy, host.indexer.poll());
        assertEquals(DirectoryIndexer.Status.idle, host.indexer.poll());
    }

    @Test
    public void testPerformActionMaterialize() throws Exception {
        final String sub = this.identifier("NSFileProviderRootContainerItemIdentifier", "sub");
        // Keep downloaded chosen in Finder for the folder
        assertNull(handler.performActionWith_onItemsWithIdentifiers(String.format("%s.fileprovider.action.materialize", PreferencesFactory.get().getProperty("application.identifier")),
                NSArray.arrayWithObjects(sub)));
        // The system is asked to download the file in the folder
        FileProviderHost.await(() -> !host.daemon.downloads.isEmpty());
        // The first download requested from the daemon. Since sub holds only b.txt, that file is
        // expected.
        final NSFileProviderItem item = this.item(host.daemon.downloads.get(0));
        assertEquals("b.txt", item.filename());
        assertEquals(sub, item.parentItemIdentifier());
    }

    /**
     * @return Item as the extension looks it up
     */
    private NSFileProviderItem item(final String itemIdentifier) throws InterruptedException {
        // Looks up one item with itemFor_completion and blocks until the reply arrives, or for at
        // most 30 seconds.
        final FileProviderHost.Completion completion = new FileProviderHost.Completion();
        handler.itemFor_completion(itemIdentifier, completion);
        return completion.await().item;
    }

    /**
     * @return Items of the container as the extension lists them
     */
    private FileProviderHost.Items list(final String container) throws InterruptedException {
        final FileProviderHost.Items items = new FileProviderHost.Items();
        // The page size is 100, so one enumeration covers containers with up to that many entries.
        handler.enumerateItemsFor_request_context_page(container, null, items, null);
        return items.await();
    }

    /**
     * @return Identifier of the item in the container as the extension lists it
     */
    private String identifier(final String container, final String filename) throws InterruptedException {
        // Lists the container again on every call. orElseThrow fails with NoSuchElementException
        // when no entry has the given filename.
        return this.list(container).items.stream().filter(item -> filename.equals(item.filename())).findFirst().orElseThrow().itemIdentifier();
    }

    @Test
    public void testFetchContentsDeletedOnServer() throws Exception {
        // The identifier is taken while the file still exists. The file is then deleted directly
        // on the server, bypassing the program.
        final String itemIdentifier = this.identifier("NSFileProviderRootContainerItemIdentifier", "a.txt");
        Files.delete(host.server.resolve("a.txt"));
        final FileProviderHost.Completion completion = new FileProviderHost.Completion();
        handler.fetchContentsFor_version_request_destination_completion(itemIdentifier, null,
                Rococoa.create(NSFileProviderRequest.class), FileProviderHost.bookmark(Files.createFile(temporary.resolve("a.download"))), completion);
        // No such item
        assertEquals(NSFileProviderError.NSFileProviderErrorNoSuchItem, completion.await().error.code().intValue());
        // Finder drops the item with the next change enumeration
        final FileProviderHost.Changes changes = new FileProviderHost.Changes();
        // Changes has no latch, so these assertions rely on the handler filling the context before
        // enumerateChangesFor_syncAnchor_context returns.
        handler.enumerateChangesFor_syncAnchor_context("NSFileProviderWorkingSetContainerItemIdentifier", null, changes);
        assertTrue(changes.deleted.contains(itemIdentifier));
    }

    @Test
    public void testEnumerateChanges() throws Exception {
        // The daemon catches up with the working set after mount
        final FileProviderHost.Changes initial = new FileProviderHost.Changes();
        // Starts from the current anchor, so only changes after this point count. The resulting
        // initial.anchor is the starting point for the second enumeration.
        handler.enumerateChangesFor_syncAnchor_context("NSFileProviderWorkingSetContainerItemIdentifier",
                handler.currentSyncAnchorFor("NSFileProviderWorkingSetContainerItemIdentifier"), initial);
        assertNull(initial.error);
        // Written straight into the server folder after the anchor was taken, so the program does
        // not yet know about c.txt.
        Files.writeString(host.server.resolve("c.txt"), "!");
        // Reload chosen in Finder
        assertNull(handler.performActionWith_onItemsWithIdentifiers(String.format("%s.fileprovider.action.reload", PreferencesFactory.get().getProperty("application.identifier")),
                NSArray.arrayWithObjects("NSFileProviderRootContainerItemIdentifier")));
        // Reloading the root container signals the working set container to the daemon.
        assertTrue(host.daemon.signaled.contains("NSFileProviderWorkingSetContainerItemIdentifier"));
        final FileProviderHost.Changes changes = new FileProviderHost.Changes();
        // Enumerating from the earlier anchor reports c.txt among the updated items.
        handler.enumerateChangesFor_syncAnchor_context("NSFileProviderWorkingSetContainerItemIdentifier", initial.anchor, changes);
        assertNull(changes.error);
        assertTrue(changes.updated.stream().map(NSFileProviderItem::filename).collect(Collectors.toSet()).contains("c.txt"));
    }
}
