package ch.iterate.mountainduck.nativity;

import ch.cyberduck.binding.application.NSAlert;
import ch.iterate.mountainduck.fs.ConnectMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A mounted volume connects the Finder Sync extension and limits it to the volume
 */
class NativityFilesystemMountListenerTest {

    @TempDir
    static Path temp;

    @Test
    void testExtensionConnects() throws Exception {
        // The prompt default must be on for the enable alert to be shown.
        final FinderVolume volume = FinderVolume.mount(temp, ConnectMode.online, "finderextension.prompt.enable=true");
        try {
            // The host reports the extension disabled, so the person is asked to enable it
            assertTrue(volume.app.shown.stream().anyMatch(s -> s instanceof NSAlert
                    && "Enable Finder Extension".equals(((NSAlert) s).messageText())));
            // The extension finds the port in the defaults of the application group and connects
            final Properties group = new Properties();
            // The port is read from the properties file under the run folder, where the launch
            // keeps the group defaults.
            try(InputStream in = Files.newInputStream(temp.resolve("Library").resolve("Preferences").resolve("LOCAL.local.volumes.properties"))) {
                group.load(in);
            }
            // Connects over loopback as the extension would, to the port the app published.
            try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(group.getProperty("nativity.socket.port")))) {
                // Without a timeout, a missing message would block the test forever rather than
                // fail.
                socket.setSoTimeout(20000);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                final List<String> received = new ArrayList<>();
                String line;
                // Each message arrives as one JSON line. Everything before setFilterFolders is
                // kept to check the icon registration.
                while(!(line = reader.readLine()).contains("setFilterFolders")) {
                    received.add(line);
                }
                // Badges and menus for the mounted volume only, with the badge images registered before
                assertEquals(String.format("{\"command\":\"setFilterFolders\",\"value\":[\"%s\"]}", volume.fs.getMountpoint().getAbsolute()), line);
                // The badge images must be registered before the filter is set.
                assertTrue(received.stream().anyMatch(l -> l.contains("registerIconWithId") && l.contains("overlay-sync.tiff")));
            }
        }
        finally {
            volume.close();
        }
    }
}
