/*
 * Launches the status bar application once for the class over a temporary folder with three
 * bookmarks: Lima and Mike with hostnames, and Oscar in selective connect mode. The bookmark
 * folder monitor is switched on to connect and disconnect by itself. Each test then delivers one
 * kind of outside event through the entry points the host uses: the delegate's
 * application_openFile, an Apple event dispatched to the shared Apple event manager, activation in
 * the notification center, files moved into or deleted from the bookmark folder, and notifications
 * posted to the workspace notification center. All tests share one running app, its list of shown
 * controllers and the mount registry, so counts are taken before an event and compared after it
 * rather than checked as absolute values.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSAppleEventDescriptor;
import ch.cyberduck.binding.foundation.NSAppleEventManager;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSString;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.serializer.PlistWriter;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.cocoa.foundation.NSInteger;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What the host hands the running app: files opened with it, URLs, clicks on its notifications, bookmark files
 * appearing in its bookmarks folder, sleep, wake and an eject in the file browser.
 */
class StatusBarApplicationEventsTest {

    @TempDir
    static Path folder;

    /**
     * Shared by every test and closed once in close(), so volumes mounted by one test stay mounted
     * for the next.
     */
    private static LaunchedApplication app;
    private static Host lima;
    private static Host mike;
    /**
     * Put in selective connect mode in launch; testSleepWakeAndEject reads the sync status row
     * while it is mounted.
     */
    private static Host oscar;

    @BeforeAll
    static void launch() throws Exception {
        lima = LaunchedApplication.bookmark("Lima", folder.resolve("lima"));
        lima.setHostname("lima");
        mike = LaunchedApplication.bookmark("Mike", folder.resolve("mike"));
        mike.setHostname("mike");
        oscar = LaunchedApplication.bookmark("Oscar", folder.resolve("oscar"));
        // Set before launch, so the bookmark is handed to the application already in selective
        // mode.
        ConnectMode.set(oscar, ConnectMode.selective);
        // The three bookmark folder properties are what lets testBookmarkFolderMonitor see Quebec
        // mounted and unmounted without any connect or disconnect call.
        app = LaunchedApplication.launch(folder, Arrays.asList(lima, mike, oscar),
                "bookmarks.folder.monitor=true",
                "bookmarks.folder.monitor.connect.auto=true",
                "bookmarks.folder.monitor.disconnect.auto=true",
                // Every notification shown, however many come in a row
                "notification.filter.threshold=100");
        // Bookmark sheets stay open
        app.answer(s -> s instanceof StatusBarBookmarkController ? NSAlert.NO_ANSWER : SheetCallback.DEFAULT_OPTION);
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testOpenBookmarkAndProfileFile(@TempDir final Path downloads) throws Exception {
        // A bookmark file is added and shown in its sheet, opened again it is connected
        final Host papa = LaunchedApplication.bookmark("Papa", folder.resolve("papa"));
        // The bookmark is written to a downloads folder outside the bookmark collection, so
        // opening it is what adds it.
        final Local file = LocalFactory.get(downloads.resolve("Papa.duck").toString());
        new PlistWriter<Host>().write(papa, file);
        assertTrue(app.delegate.application_openFile(NSApplication.sharedApplication(), file.getAbsolute()));
        // The first open only adds and shows the bookmark; mounting is checked after the second
        // open below.
        assertTrue(BookmarkCollection.defaultCollection().getFile(papa).exists());
        assertTrue(app.shown.contains(StatusBarBookmarkController.Factory.get(papa)));
        assertTrue(app.delegate.application_openFile(NSApplication.sharedApplication(), file.getAbsolute()));
        assertTrue(mounted(papa).getMountpoint().isDirectory());
        // A connection profile is installed and a new bookmark of it shown in its sheet
        final Path profile = downloads.resolve("Files.cyberduckprofile");
        // The Vendor value files becomes the protocol name looked up below and the identifier the
        // new bookmark is found by, and Default Path is copied into that bookmark.
        Files.write(profile, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" +
                "<key>Protocol</key><string>file</string>" +
                "<key>Vendor</key><string>files</string>" +
                "<key>Description</key><string>Shared Files</string>" +
                "<key>Default Path</key><string>" + folder.resolve("shared") + "</string>" +
                "</dict></plist>").getBytes());
        assertTrue(app.delegate.application_openFile(NSApplication.sharedApplication(), profile.toString()));
        assertNotNull(ProtocolFactory.get().forName("files"));
        // Opening the profile copies it into the Profiles folder of the support directory under
        // the temporary folder.
        assertTrue(Files.exists(folder.resolve("support").resolve("Profiles").resolve("Files.cyberduckprofile")));
        // No other bookmark in this class uses the files protocol, so the first match is the one
        // added from the profile.
        final Host added = BookmarkCollection.defaultCollection().stream()
                .filter(h -> "files".equals(h.getProtocol().getIdentifier())).findFirst().orElseThrow();
        assertEquals(folder.resolve("shared").toString(), added.getDefaultPath());
        assertTrue(app.shown.contains(StatusBarBookmarkController.Factory.get(added)));
        // A missing file is not opened
        assertFalse(app.delegate.application_openFile(NSApplication.sharedApplication(), downloads.resolve("missing.duck").toString()));
    }

    @Test
    void testUrlEvent() throws Exception {
        // A URL of a server with a bookmark mounts it and shows the folder
        assertTrue(url("file://lima" + folder.resolve("lima")));
        // mounted(lima) returns the filesystem that the first URL mounted.
        final Filesystem fs = mounted(lima);
        // Shown by the URL and by mounting
        final long before = LaunchedApplication.shown(fs.getMountpoint(), 2);
        // Once mounted the folder is shown again
        assertTrue(url("file://lima" + folder.resolve("lima")));
        // before already counts two showings, one from the URL and one from mounting; the repeated
        // URL must add exactly one more.
        LaunchedApplication.assertTrue(() -> LaunchedApplication.shown(fs.getMountpoint()) == before + 1);
        // A URL of another server is added as a bookmark and shown in its sheet
        assertTrue(url("file://november/srv"));
        // The hostname november comes from the host part of the URL, and no bookmark had it
        // before.
        final Optional<Host> added = BookmarkCollection.defaultCollection().stream().filter(h -> "november".equals(h.getHostname())).findFirst();
        assertTrue(added.isPresent());
        // The path of the URL, /srv, becomes the default path of the new bookmark.
        assertEquals("/srv", added.get().getDefaultPath());
        assertTrue(app.shown.contains(StatusBarBookmarkController.Factory.get(added.get())));
    }

    @Test
    void testNotificationClick() throws Exception {
        // Mike is connected here rather than in launch, so the mount notification checked below
        // comes from this call.
        app.controller().connect(mike);
        final Filesystem fs = mounted(mike);
        final long before = LaunchedApplication.shown(fs.getMountpoint(), 1);
        // The cast holds only where the notification service factory returns a NotificationCenter,
        // whose delivered list the test reads.
        final NotificationCenter center = (NotificationCenter) NotificationServiceFactory.get();
        // The notification identifier is the bookmark UUID, which is also the key passed to
        // activate below.
        LaunchedApplication.assertTrue(() -> center.getDelivered().stream().anyMatch(
                n -> mike.getUuid().equals(n.identifier) && "Filesystem mounted".equals(n.title)));
        // Activating with a bookmark UUID shows its mount point once more, counted against before.
        center.activate(mike.getUuid());
        LaunchedApplication.assertTrue(() -> LaunchedApplication.shown(fs.getMountpoint()) == before + 1);
        // Activating with a URL identifier opens that URL in the workspace instead of showing a
        // folder.
        center.activate("https://volumes.example.com/news");
        assertTrue(NSWorkspace.sharedWorkspace().openedItems().contains("https://volumes.example.com/news"));
    }

    @Test
    void testBookmarkFolderMonitor() throws Exception {
        // Another device puts a bookmark file in the bookmarks folder
        final Host quebec = LaunchedApplication.bookmark("Quebec", folder.resolve("quebec"));
        // Written outside the bookmark folder first and only then moved to the path the collection
        // uses for Quebec.
        final Path written = folder.resolve("Quebec.duck");
        new PlistWriter<Host>().write(quebec, LocalFactory.get(written.toString()));
        final Path bookmark = Files.move(written, Path.of(BookmarkCollection.defaultCollection().getFile(quebec).getAbsolute()));
        // Nothing calls connect for Quebec; the mount comes from the file appearing in the
        // bookmark folder.
        final Local mountpoint = mounted(quebec).getMountpoint();
        assertTrue(mountpoint.isDirectory());
        // The menu gains a row titled with the bookmark nickname.
        assertNotNull(app.open().itemWithTitle("Quebec"));
        // And removes it again
        Files.delete(bookmark);
        // Deleting the file must both drop the registry entry and remove the mount point folder.
        LaunchedApplication.assertTrue(() -> null == FilesystemMountRegistry.get().get(quebec) && !mountpoint.exists());
        // The menu is opened again, so its rows are read after the removal.
        assertNull(app.open().itemWithTitle("Quebec"));
    }

    @Test
    void testSleepWakeAndEject() throws Exception {
        // Oscar is in selective mode, so its sync status row reads Sync Paused or In Sync.
        app.controller().connect(oscar);
        final Local mountpoint = mounted(oscar).getMountpoint();
        // No user info is needed for sleep and wake; only the unmount notification below carries
        // the device path.
        post("NSWorkspaceWillSleepNotification", null);
        LaunchedApplication.assertTrue(() -> status().startsWith("Sync Paused"));
        post("NSWorkspaceDidWakeNotification", null);
        LaunchedApplication.assertTrue(() -> status().startsWith("In Sync"));
        // Checks that the volume is mounted again after wake, before it is ejected.
        mounted(oscar);
        // Ejected in the file browser
        post("NSWorkspaceWillUnmountNotification", NSDictionary.dictionaryWithObjectsForKeys(
                NSArray.arrayWithObjects(NSString.stringWithString(mountpoint.getAbsolute())), NSArray.arrayWithObjects("NSDevicePath")));
        // The eject is matched by the NSDevicePath key holding the mount point, and it clears the
        // registry entry and removes the folder.
        LaunchedApplication.assertTrue(() -> null == FilesystemMountRegistry.get().get(oscar) && !mountpoint.exists());
        // Also Oscar's UUID, now with an unmounted title, after the eject.
        LaunchedApplication.assertTrue(() -> ((NotificationCenter) NotificationServiceFactory.get()).getDelivered().stream().anyMatch(
                n -> oscar.getUuid().equals(n.identifier) && "Filesystem unmounted".equals(n.title)));
    }

    /**
     * Another application opens the URL
     */
    private static boolean url(final String url) {
        // Builds a get URL Apple event as another application would send it, with the URL string
        // under the keyAEResult keyword.
        final NSAppleEventDescriptor event = NSAppleEventDescriptor.appleEvent();
        event.setParamDescriptor_forKeyword(NSAppleEventDescriptor.descriptorWithString(url), StatusBarApplication.keyAEResult);
        // Returns the dispatch result, which the tests expect to be true for both a bookmarked and
        // a new server.
        return NSAppleEventManager.sharedAppleEventManager().dispatch(StatusBarApplication.kInternetEventClass, StatusBarApplication.kAEGetURL, event);
    }

    /**
     * Posts with a null sender object to the workspace notification center, where the application
     * receives sleep, wake and unmount events.
     */
    private static void post(final String name, final NSDictionary info) {
        NSWorkspace.sharedWorkspace().notificationCenter().postNotification(
                NSNotification.notificationWithName_object_userInfo(name, null, info));
    }

    /**
     * @return Title of the sync status row of the menu
     */
    private static String status() {
        // Opens the menu on each call, so the title read is the current status rather than a stale
        // one.
        return app.open().itemAtIndex(new NSInteger(0)).attributedTitle().string();
    }
}
