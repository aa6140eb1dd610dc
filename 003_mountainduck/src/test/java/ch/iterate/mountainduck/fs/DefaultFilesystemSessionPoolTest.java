/*
 * Borrows sessions from DefaultFilesystemSessionPool against a folder on the local disk through
 * LocalProtocol, so no server is needed. Each test installs fresh preferences whose support path
 * lies in the JUnit temp directory, and it names the prompt callback classes the pool's login may
 * load. The test connects and lists the folder, returns the session and gets it back, shuts the
 * pool down, and then checks how a failure to connect is reported.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.SingleThreadController;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultFilesystemSessionPoolTest {

    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // Keeps files written under the application support path inside the temp directory, which
        // JUnit removes after the test.
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
        // Prompts as the app sets them
        preferences.setDefault("factory.logincallback.class", "ch.cyberduck.ui.cocoa.callback.PromptLoginCallback");
        preferences.setDefault("factory.passwordcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptPasswordCallback");
        preferences.setDefault("factory.hostkeycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback");
        preferences.setDefault("factory.certificatetrustcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback");
        preferences.setDefault("factory.certificateidentitycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback");
    }

    @Test
    public void testBorrowConnectedSession() throws Exception {
        // The server folder holds a single file, so the listing checked below has a.txt at index
        // 0.
        final java.nio.file.Path folder = Files.createDirectories(temp.resolve("server"));
        Files.write(folder.resolve("a.txt"), "a".getBytes());
        // The bookmark's default path is the folder the session opens.
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(folder.toString());
        // As StatusBarController.connect builds it
        final DefaultFilesystemSessionPool pool = new DefaultFilesystemSessionPool(new SingleThreadController(), bookmark, new DisabledConnectCallback());
        // The first borrow connects the session before handing it out.
        final Session<?> session = pool.borrow();
        assertTrue(session.isConnected());
        assertEquals(Session.State.open, pool.getState());
        assertEquals("a.txt", session.getFeature(ListService.class).list(
                new Path(folder.toString(), EnumSet.of(AbstractPath.Type.directory)), new DisabledListProgressListener()).get(0).getName());
        // A released session is handed out again
        pool.release(session);
        // The same instance comes back, showing the pool reuses a released session instead of
        // opening a new one.
        assertSame(session, pool.borrow());
        // After shutdown the pool no longer hands out sessions.
        pool.shutdown();
        // Closed pool refuses as a canceled connection
        assertThrows(ConnectionCanceledException.class, pool::borrow);
        // Failure to connect is passed on as it is
        final Host missing = new Host(new LocalProtocol());
        missing.setDefaultPath(temp.resolve("missing").toString());
        // A bookmark pointing at a folder that does not exist fails on the first borrow with
        // NotfoundException, not with the ConnectionCanceledException of a closed pool.
        assertThrows(NotfoundException.class, () -> new DefaultFilesystemSessionPool(new SingleThreadController(), missing, new DisabledConnectCallback()).borrow());
    }
}
