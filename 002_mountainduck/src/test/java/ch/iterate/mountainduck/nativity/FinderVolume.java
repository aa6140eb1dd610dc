package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.application.StatusBarApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.nfs.NfsFilesystem;
import ch.iterate.mountainduck.fs.nfs.NfsVirtualFileSystem;
import ch.iterate.mountainduck.service.DisabledRevealService;

import com.liferay.nativity.control.NativityMessage;
import com.liferay.nativity.control.findersync.FSNativityControlImpl;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dcache.nfs.v4.xdr.nfs4_prot;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;

import javax.security.auth.Subject;

/**
 * The app launched with a bookmark of the folder-backed server (files a.txt and b.txt, folder docs) and the volume
 * connected through StatusBarController.connect. The Finder Sync extension is played by handing its messages to the app's
 * nativity control; the Finder lists folders through the volume as the kernel NFS client does.
 */
public final class FinderVolume {

    public final LaunchedApplication app;
    public final Path server;
    public final Host bookmark;
    public final Filesystem fs;
    /**
     * The control the app made for the extension
     */
    public final FSNativityControlImpl control;

    /**
     * @param temp     Run folder
     * @param mode     Connect mode of the bookmark
     * @param settings User defaults as key=value
     */
    public static FinderVolume mount(final Path temp, final ConnectMode mode, final String... settings) throws Exception {
        // Defaults to the local protocol backed by the server folder.
        return new FinderVolume(temp, new LocalProtocol(), mode, settings);
    }

    /**
     * @param protocol Protocol of the folder-backed server
     */
    public static FinderVolume mount(final Path temp, final Protocol protocol, final ConnectMode mode, final String... settings) throws Exception {
        return new FinderVolume(temp, protocol, mode, settings);
    }

    /**
     * The server files are written before launch, so the volume already holds them when it mounts.
     */
    private FinderVolume(final Path temp, final Protocol protocol, final ConnectMode mode, final String... settings) throws Exception {
        this.server = Files.createDirectories(temp.resolve("server"));
        Files.write(server.resolve("a.txt"), "Hello".getBytes());
        Files.write(server.resolve("b.txt"), "World!".getBytes());
        Files.createDirectories(server.resolve("docs"));
        this.bookmark = new Host(protocol);
        bookmark.setNickname("Finder");
        bookmark.setDefaultPath(server.toString());
        ConnectMode.set(bookmark, mode);
        this.app = LaunchedApplication.launch(temp, Collections.singletonList(bookmark), settings);
        // The control is a private field of the application delegate and is read by reflection.
        final Field nativity = StatusBarApplication.class.getDeclaredField("nativity");
        nativity.setAccessible(true);
        this.control = (FSNativityControlImpl) nativity.get(app.delegate);
        // Connected only after the control is known, so its messages from the mount can be
        // checked.
        app.controller().connect(bookmark, new DisabledRevealService());
        this.fs = LaunchedApplication.mounted(bookmark);
        // Mount listeners have run once the extension was told the volume
        LaunchedApplication.assertTrue(() -> this.filter().contains(fs.getMountpoint().getAbsolute()));
    }

    /**
     * @return Folders the extension was last told to show badges and menus in
     */
    public List<String> filter() {
        // Reversed so that findFirst picks the latest setFilterFolders. Gives an empty list if
        // none was sent.
        final List<NativityMessage> sent = control.getSentMessages();
        Collections.reverse(sent);
        return sent.stream().filter(m -> m.getCommand().equals("setFilterFolders")).findFirst()
                .map(m -> ((List<?>) m.getValue()).stream().map(String::valueOf).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * @return Absolute path in the volume as Finder names it
     */
    public String local(final String... segments) {
        // With no segments this is the mountpoint itself; e.g. ("docs", "x") gives
        // mountpoint/docs/x.
        final StringBuilder path = new StringBuilder(fs.getMountpoint().getAbsolute());
        for(String segment : segments) {
            path.append('/').append(segment);
        }
        return path.toString();
    }

    /**
     * The person opens a Finder window on the folder: Finder lists it through the volume and the extension starts
     * observing it
     */
    public void open(final String... segments) {
        // Listed before observing, in the same order as Finder.
        this.list(segments);
        this.send("startObservingFolder", this.local(segments));
    }

    /**
     * Finder lists the folder through the volume
     *
     * @return Names listed
     */
    public List<String> list(final String... segments) {
        try {
            final NfsVirtualFileSystem vfs = this.vfs();
            final Inode folder = this.lookup(vfs, segments);
            final List<String> names = new ArrayList<>();
            // The zero verifier and cookie 0 start the listing from the beginning.
            vfs.list(folder, DirectoryStream.ZERO_VERIFIER, 0L).forEach(e -> names.add(e.getName()));
            // Sorted so callers see a stable order whatever order the server lists in.
            Collections.sort(names);
            return names;
        }
        catch(Exception e) {
            // Wrapped unchecked so open() can call it without declaring exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The person opens the file: Finder reads it through the volume
     *
     * @return Start of the contents read
     */
    public String read(final String... segments) throws Exception {
        final NfsVirtualFileSystem vfs = this.vfs();
        final Inode file = this.lookup(vfs, segments);
        final stateid4 state = new stateid4(new byte[12], 1);
        // Opened with read share access and closed with the same state afterwards, as an NFS
        // client does.
        vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_READ, state);
        // Reads at most 64 bytes from offset 0; longer contents are cut.
        final byte[] data = new byte[64];
        final int count = vfs.read(file, data, 0L, 64);
        vfs.close(file, state);
        // Math.max turns a negative count into an empty string.
        return new String(data, 0, Math.max(count, 0), StandardCharsets.UTF_8);
    }

    /**
     * The person saves a new file in the volume
     *
     * @param name Name in the volume root or path below it
     */
    public void write(final String name, final String content) throws Exception {
        final NfsVirtualFileSystem vfs = this.vfs();
        // All segments but the last name the folder: "docs/x.txt" creates x.txt in docs, and
        // "c.txt" creates it in the root.
        final String[] segments = name.split("/");
        final Inode file = vfs.create(this.lookup(vfs, Arrays.copyOf(segments, segments.length - 1)), Stat.Type.REGULAR,
                segments[segments.length - 1], new Subject(), 0644);
        final stateid4 state = new stateid4(new byte[12], 2);
        vfs.open(file, nfs4_prot.OPEN4_SHARE_ACCESS_WRITE, state);
        final byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // An unstable write, left for the volume to commit.
        vfs.write(file, data, 0L, data.length, VirtualFileSystem.StabilityLevel.UNSTABLE);
        vfs.close(file, state);
    }

    private Inode lookup(final NfsVirtualFileSystem vfs, final String... segments) throws Exception {
        // With no segments the root inode is returned.
        Inode inode = vfs.getRootInode();
        for(String segment : segments) {
            inode = vfs.lookup(inode, segment);
        }
        return inode;
    }

    /**
     * @return The volume as the kernel NFS client reaches it
     */
    private NfsVirtualFileSystem vfs() throws ReflectiveOperationException {
        // The private delegate field of NfsFilesystem. Field.get throws IllegalArgumentException
        // if fs is not an NfsFilesystem.
        final Field delegate = NfsFilesystem.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        return (NfsVirtualFileSystem) delegate.get(fs);
    }

    /**
     * @return Value of the reply or null
     */
    public Object send(final String command, final Object value) {
        final NativityMessage reply = control.fireMessage(new NativityMessage(command, value));
        // Null when the control gives no reply to the command.
        return null == reply ? null : reply.getValue();
    }

    /**
     * @return Badge id for the file as the extension asks for it
     */
    public int badge(final String... segments) {
        // The reply is a number; paths outside the volume give -1.
        return ((Number) this.send("getFileIconId", this.local(segments))).intValue();
    }

    /**
     * Right-click on the selected files
     *
     * @return Items of the application submenu
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> menu(final String... selected) {
        final List<Map<String, Object>> root = (List<Map<String, Object>>) this.send("getContextMenuList", Arrays.asList(selected));
        // An empty root means the selection is outside every volume, and it is returned as is.
        if(root.isEmpty()) {
            return root;
        }
        // Otherwise the first root entry is the application submenu.
        return (List<Map<String, Object>>) root.get(0).get("contextMenuItems");
    }

    /**
     * @return Item with the title in the menu or its submenus
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> item(final List<Map<String, Object>> menu, final String title) {
        // Depth first: an item is checked before its children, and the first match wins.
        for(Map<String, Object> item : menu) {
            if(title.equals(item.get("title"))) {
                return item;
            }
            final Map<String, Object> child = item((List<Map<String, Object>>) item.get("contextMenuItems"), title);
            if(null != child) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return Titles in the menu, separators left out
     */
    public static List<String> titles(final List<Map<String, Object>> menu) {
        // Separators carry the title "_SEPARATOR_".
        return menu.stream().map(i -> String.valueOf(i.get("title"))).filter(t -> !t.equals("_SEPARATOR_")).collect(Collectors.toList());
    }

    /**
     * Right-click on the selected files and choose the item
     */
    public void select(final String title, final String... selected) {
        final Map<String, Object> item = item(this.menu(selected), title);
        org.junit.jupiter.api.Assertions.assertNotNull(item, title);
        // The selection names the item by its uuid and repeats the selected files.
        this.send("contextMenuSelected", Map.of("uuid", item.get("uuid"), "files", Arrays.asList(selected)));
    }

    /**
     * Reset what the launch changed in the process
     */
    public void close() {
        app.close();
    }
}
