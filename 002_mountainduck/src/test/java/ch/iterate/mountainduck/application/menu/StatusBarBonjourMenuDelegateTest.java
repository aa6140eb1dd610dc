/*
 * Launches the application with the Bonjour menu turned on and one bookmark. The test first checks
 * the disabled placeholder row. It then makes the shared rendezvous instance report a found
 * server, opens the menu again and checks that server's submenu.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.bonjour.RendezvousFactory;
import ch.iterate.mountainduck.application.LaunchedApplication;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bonjour submenu lists the servers found on the local network, each with the bookmark submenu.
 */
class StatusBarBonjourMenuDelegateTest {

    @TempDir
    static Path folder;

    private static LaunchedApplication app;

    @BeforeAll
    static void launch() throws Exception {
        // Without menu.bonjour.enable=true, the status bar menu would not be checked for a Bonjour
        // item here.
        app = LaunchedApplication.launch(folder, Collections.singletonList(LaunchedApplication.bookmark("Alpha", folder.resolve("alpha"))),
                "menu.bonjour.enable=true");
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testBonjourMenu() throws Exception {
        NSMenu bonjour = app.open().itemWithTitle("Bonjour").submenu();
        bonjour.open();
        // With nothing found, the submenu holds only one placeholder row, and that row is
        // disabled.
        assertEquals(1, bonjour.numberOfItems().intValue());
        assertEquals("No Bonjour services available", bonjour.itemAtIndex(new org.rococoa.cocoa.foundation.NSInteger(0)).title());
        assertFalse(bonjour.itemAtIndex(new org.rococoa.cocoa.foundation.NSInteger(0)).isEnabled());
        // The multicast DNS responder of the host finds a server
        final Host found = LaunchedApplication.bookmark("India", folder.resolve("india"));
        // Calls the private resolved method through reflection, passing a service name and a host,
        // in place of a server found on the network.
        final Method resolved = RendezvousFactory.instance().getClass().getDeclaredMethod("resolved", String.class, Host.class);
        resolved.setAccessible(true);
        resolved.invoke(RendezvousFactory.instance(), "india._sftp._tcp.local.", found);
        // The menu is opened again so that it is built with the found server.
        bonjour = app.open().itemWithTitle("Bonjour").submenu();
        bonjour.open();
        final NSMenu entry = bonjour.itemWithTitle("India").submenu();
        entry.open();
        // Found servers are not saved, so they cannot be edited or deleted
        assertEquals(Arrays.asList("Connect", "Disconnect", "Show in Finder", "Open in Web Browser"), StatusBarBookmarkMenuDelegateTest.titles(entry));
        assertTrue(entry.itemWithTitle("Connect").isEnabled());
        // India is not mounted, so only Connect is enabled.
        assertFalse(entry.itemWithTitle("Disconnect").isEnabled());
    }
}
