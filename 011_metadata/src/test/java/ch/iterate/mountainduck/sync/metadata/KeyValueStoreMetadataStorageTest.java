/*
 * Tests the key-value metadata storage through DefaultMetadataService. Values are written, merged,
 * deleted and read per item and key. Writes fail once the service is closed. Everything persists
 * in the database file across a reopen until the storage is destroyed. Each test first installs
 * fresh global preferences with the filesystem and branding defaults and a support path in the
 * temporary folder.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;

import com.dd.plist.NSDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class KeyValueStoreMetadataStorageTest {

    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() {
        // Set as the global instance so code reading preferences during the test sees these
        // settings.
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
    }

    @Test
    public void testWriteReadDeleteAcrossReopen() throws Exception {
        // Database file in a folder that does not exist yet
        final Local file = LocalFactory.get(temp.resolve("Sync").resolve("uuid").resolve("metadata.db").toString());
        final KeyValueStoreMetadataStorage storage = new KeyValueStoreMetadataStorage(file);
        // The service is opened with the database's parent folder.
        MetadataService<String> service = new DefaultMetadataService<>(storage).open(file.getParent());
        // Each write returns a future whose value is true once stored; get blocks for it.
        assertTrue(service.write("item1", MetadataStorage.Key.filename, MetadataStorage.Key.toDictionary("Filename", "a.txt")).get());
        assertTrue(service.write("item1", MetadataStorage.Key.parent, MetadataStorage.Key.toDictionary("Parent", "root")).get());
        assertTrue(service.write("item2", MetadataStorage.Key.filename, MetadataStorage.Key.toDictionary("Filename", "b.txt")).get());
        // Children to add under root's contents key. The values are empty dictionaries, so only
        // the keys matter.
        final NSDictionary add = new NSDictionary();
        add.put("item1", new NSDictionary());
        add.put("item2", new NSDictionary());
        // update merges in the dictionary's entries and removes the names in the set, none here,
        // so root now has item1 and item2.
        assertTrue(service.update("root", MetadataStorage.Key.contents, add, Collections.emptySet()).get());
        // Deletes only item2's filename key; reading it afterwards gives null, not an empty value.
        assertTrue(service.delete("item2", MetadataStorage.Key.filename).get());
        // Key.toString takes the entry named Filename back out of the stored dictionary, the
        // reverse of toDictionary.
        assertEquals("a.txt", MetadataStorage.Key.toString("Filename", service.read("item1", MetadataStorage.Key.filename)));
        assertNull(service.read("item2", MetadataStorage.Key.filename));
        // Keys are kept apart per item and per key
        assertNull(service.read("item1", MetadataStorage.Key.contents));
        service.close();
        // Refused once closed
        assertFalse(service.write("item3", MetadataStorage.Key.filename, MetadataStorage.Key.toDictionary("Filename", "c.txt")).get());
        // Kept across a reopen
        service = new DefaultMetadataService<>(new KeyValueStoreMetadataStorage(file)).open(file.getParent());
        // A new storage object on the same file sees the values written before the close.
        assertEquals("a.txt", MetadataStorage.Key.toString("Filename", service.read("item1", MetadataStorage.Key.filename)));
        assertEquals("root", MetadataStorage.Key.toString("Parent", service.read("item1", MetadataStorage.Key.parent)));
        assertNull(service.read("item2", MetadataStorage.Key.filename));
        // Two children, item1 and item2, because contents is a separate key from item2's deleted
        // filename.
        assertEquals(2, service.read("root", MetadataStorage.Key.contents).count());
        // The empty dictionary adds nothing and the set removes item2, leaving only item1.
        assertTrue(service.update("root", MetadataStorage.Key.contents, new NSDictionary(), Collections.singleton("item2")).get());
        service.close();
        // The storage is opened directly, and the service below wraps it without opening it again.
        final KeyValueStoreMetadataStorage reopened = new KeyValueStoreMetadataStorage(file).open();
        assertEquals(Collections.singleton("item1"), new DefaultMetadataService<>(reopened).read("root", MetadataStorage.Key.contents).keySet());
        // Closed before destroy, which deletes the database file, as the check after it shows.
        reopened.close();
        // Removed with the bookmark
        reopened.destroy();
        assertFalse(file.exists());
    }
}
