/*
 * Checks that the metadata service writes, updates, reads, purges and deletes property-list
 * entries kept in a file's extended attributes, once with the default reader and writer and once
 * with the XML ones. Each test first installs fresh global preferences whose support path lies in
 * a per-test temporary directory, so services built afterwards see those settings. The roundtrip
 * helper runs the same sequence for both formats and ends by checking that the raw stored bytes
 * start with the expected format marker. The test itself then checks that unparsable bytes read as
 * null with either reader.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;

import com.dd.plist.NSDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultMetadataServiceTest {

    /**
     * JUnit creates a fresh directory for each test, so both the test files and the support folder
     * start empty every time.
     */
    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() {
        final Preferences preferences = new Preferences();
        // Registers this instance as the global preferences, so code that asks the factory later
        // gets these defaults and the support path below.
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // Keeps the application support folder inside the temporary directory, so nothing is
        // written outside it.
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
    }

    @Test
    public void testUpdateReadPurge() throws Exception {
        // The same storage object is handed to every service and to the roundtrip helper, which
        // reads raw bytes from it directly.
        final UserDefinedFileAttributeViewMetadataStorage storage = new UserDefinedFileAttributeViewMetadataStorage();
        // Stored as binary or XML property list in the extended attributes of the file
        this.roundtrip(new DefaultMetadataService<>(storage).open(null), storage, this.file("binary"), "bplist");
        // Kept in a variable because the garbage checks below reuse this file after its roundtrip.
        final Local file = this.file("xml");
        this.roundtrip(new DefaultMetadataService<>(storage, new XmlPlistFileMetadataReader(), new XmlPlistFileMetadataWriter()).open(null), storage, file, "<?xml");
        // Garbage reads as missing with either reader
        storage.set(file, MetadataStorage.Key.sync, ByteBuffer.wrap("garbage".getBytes(StandardCharsets.UTF_8)));
        // Bytes that are not a property list make read return null rather than throw.
        assertNull(new DefaultMetadataService<>(storage, new XmlPlistFileMetadataReader(), new XmlPlistFileMetadataWriter()).read(file, MetadataStorage.Key.sync));
        assertNull(new DefaultMetadataService<>(storage).read(file, MetadataStorage.Key.sync));
    }

    /**
     * Files.createFile fails if the name already exists, so each name can be used only once per
     * test.
     */
    private Local file(final String name) throws Exception {
        return LocalFactory.get(Files.createFile(temp.resolve(name)).toString());
    }

    /**
     * The format argument is the expected prefix of the raw bytes under the metadata key: "bplist"
     * for the default writer, "<?xml" for the XML one.
     */
    private void roundtrip(final MetadataService<Local> service, final MetadataStorage<Local> storage, final Local file, final String format) throws Exception {
        final PathAttributes attributes = new PathAttributes();
        attributes.setSize(3L);
        attributes.setETag("e1");
        // The future is awaited with get, so the write has finished before the reads below, and it
        // must yield true.
        assertTrue(service.write(file, MetadataStorage.Key.metadata, (NSDictionary) attributes.serialize(SerializerFactory.get())).get());
        // getMetadata parses the stored dictionary back into attributes, so size 3 and ETag e1
        // must survive serialization.
        assertEquals(3L, service.getMetadata(file).getSize());
        assertEquals("e1", service.getMetadata(file).getETag());
        // Index of children updated in place
        final NSDictionary contents = new NSDictionary();
        contents.put("a", new NSDictionary());
        contents.put("b", new NSDictionary());
        assertTrue(service.write(file, MetadataStorage.Key.contents, contents).get());
        final NSDictionary add = new NSDictionary();
        add.put("c", new NSDictionary());
        // Adds "c" and removes "a" in one call: starting from {a, b}, the index becomes {b, c}.
        assertTrue(service.update(file, MetadataStorage.Key.contents, add, Collections.singleton("a")).get());
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), service.read(file, MetadataStorage.Key.contents).keySet());
        // toDictionary wraps "name" under the key "Filename", and toString with the same key
        // unwraps it again after the purge.
        assertTrue(service.write(file, MetadataStorage.Key.filename, MetadataStorage.Key.toDictionary("Filename", "name")).get());
        // Purge keeps identity and metadata, drops the rest
        service.purge(file, false);
        assertNull(service.read(file, MetadataStorage.Key.contents));
        assertEquals("name", MetadataStorage.Key.toString("Filename", service.read(file, MetadataStorage.Key.filename)));
        assertNotNull(service.read(file, MetadataStorage.Key.metadata));
        // Reads the raw bytes straight from storage, bypassing the service, to check the stored
        // encoding.
        assertTrue(new String(storage.get(file, MetadataStorage.Key.metadata).array(), StandardCharsets.UTF_8).startsWith(format));
        assertTrue(service.delete(file, MetadataStorage.Key.metadata).get());
        // Once the metadata entry is deleted, getMetadata returns PathAttributes.EMPTY rather than
        // null.
        assertEquals(PathAttributes.EMPTY, service.getMetadata(file));
    }
}
