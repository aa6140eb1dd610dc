/*
 * Mounts an online volume with vault support and vault badges enabled, and answers every sheet the
 * application shows through one callback. A single test then takes a vault through its whole life:
 * it is created in docs, unlocked with the passphrase, written in clear, checked as ciphertext on
 * the server, locked again, and finally refused with a wrong passphrase. After each step the test
 * checks whether Unlock Vault and Lock Vault are enabled in the menu.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.AbstractPath;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Create, unlock and lock an encrypted vault from the Finder context menu
 */
class VaultMenuItemBuilderTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    /**
     * Volatile so the change made later in the test is seen by the answer callback on whichever
     * thread runs it.
     */
    private static volatile String passphrase = "secret";

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, ConnectMode.online, "cryptomator.enable=true", "nativity.badge.cryptomator.enable=true");
        volume.open();
        // The person types the passphrase when asked for it and gives up when it is refused
        volume.app.answer(s -> {
            // Checked before the general alert case, so the refusal is cancelled instead of being
            // filled with the passphrase again.
            if(s instanceof NSAlert && "Access denied".equals(((NSAlert) s).messageText())) {
                return SheetCallback.CANCEL_OPTION;
            }
            // Every secure text field in the alert's content view gets the current passphrase
            // before the alert is confirmed with the default option.
            if(s instanceof NSAlert) {
                ((NSAlert) s).window().contentView().subviews().stream().filter(NSSecureTextField.class::isInstance)
                        .forEach(field -> ((NSSecureTextField) field).setStringValue(passphrase));
            }
            return SheetCallback.DEFAULT_OPTION;
        });
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testVault() throws Exception {
        // New vault in the folder shown
        volume.select("New Encrypted Vault…", volume.local("docs"));
        // The master key file on the server shows that the vault was created inside docs.
        LaunchedApplication.assertTrue(() -> Files.exists(volume.server.resolve("docs").resolve("Vault").resolve("masterkey.cryptomator")));
        assertTrue(volume.app.shown.stream().anyMatch(s -> s instanceof NSAlert && "Create Vault".equals(((NSAlert) s).messageText())));
        LaunchedApplication.assertTrue(() -> volume.list("docs").contains("Vault"));
        volume.list("docs", "Vault");
        // Locked after it was made
        assertEquals(true, FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Unlock Vault").get("enabled"));
        assertEquals(false, FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Lock Vault").get("enabled"));
        volume.select("Unlock Vault", volume.local("docs", "Vault"));
        // Boolean.TRUE.equals keeps the check false, rather than failing, while the flag is
        // missing or not yet true.
        LaunchedApplication.assertTrue(() -> Boolean.TRUE.equals(FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Lock Vault").get("enabled")));
        assertEquals(false, FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Unlock Vault").get("enabled"));
        // Unlocked: clear names and contents
        LaunchedApplication.assertTrue(() -> volume.list("docs", "Vault").isEmpty());
        volume.write("docs/Vault/note.txt", "Meet at noon");
        assertEquals(List.of("note.txt"), volume.list("docs", "Vault"));
        assertEquals("Meet at noon", volume.read("docs", "Vault", "note.txt"));
        // Decrypted files carry the badge 1 shifted left by the ordinal of the decrypted path
        // type.
        assertEquals(1 << AbstractPath.Type.decrypted.ordinal(), volume.badge("docs", "Vault", "note.txt"));
        // On the server the file is encrypted, its name and contents
        assertFalse(Files.exists(volume.server.resolve("docs").resolve("Vault").resolve("note.txt")));
        try(Stream<Path> files = Files.walk(volume.server.resolve("docs").resolve("Vault"))) {
            final List<Path> encrypted = files.filter(f -> f.toString().endsWith(".c9r")).collect(Collectors.toList());
            assertEquals(1, encrypted.size());
            // ISO_8859_1 turns each byte into one character, so any bytes decode and the search
            // for the clear word works byte by byte.
            assertFalse(new String(Files.readAllBytes(encrypted.get(0)), StandardCharsets.ISO_8859_1).contains("noon"));
        }
        volume.select("Lock Vault", volume.local("docs", "Vault"));
        // Locked again: ciphertext
        LaunchedApplication.assertTrue(() -> volume.list("docs", "Vault").equals(List.of("d", "masterkey.cryptomator")));
        assertEquals(true, FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Unlock Vault").get("enabled"));
        // Wrong passphrase
        passphrase = "guess";
        volume.select("Unlock Vault", volume.local("docs", "Vault"));
        LaunchedApplication.assertTrue(() -> volume.app.shown.stream().anyMatch(s -> s instanceof NSAlert
                && "Failure to decrypt master key file".equals(((NSAlert) s).informativeText())));
        // After the refused passphrase the vault stays locked: the listing is unchanged and Lock
        // Vault is still disabled.
        assertEquals(List.of("d", "masterkey.cryptomator"), volume.list("docs", "Vault"));
        assertEquals(false, FinderVolume.item(volume.menu(volume.local("docs", "Vault")), "Lock Vault").get("enabled"));
    }
}
