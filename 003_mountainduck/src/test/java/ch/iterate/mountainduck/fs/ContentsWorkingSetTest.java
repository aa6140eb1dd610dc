/*
 * Checks how ContentsWorkingSet keeps its index from each container to its children as changes of
 * each kind are written, and when a delete also purges the metadata of entries below. Its metadata
 * comes from a write-behind service over a default service with disabled storage, so entries live
 * only in memory. Writes build a chain root, a, a1, x; later writes remove parts of it and the
 * assertions read back both the listings and the metadata.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.DisabledMetadataStorage;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.WriteBehindMetadataService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ContentsWorkingSetTest {

    @BeforeEach
    public void preferences() {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
    }

    @Test
    public void testIndexOfContainers() throws Exception {
        // Metadata service as the File Provider volume wraps its store
        final WriteBehindMetadataService metadata = new WriteBehindMetadataService(new DefaultMetadataService<>(new DisabledMetadataStorage<>())).open(null);
        // The working set shares this metadata service, which is how a delete can purge the entry
        // written for a1.
        final ContentsWorkingSet workingset = new ContentsWorkingSet(metadata);
        // The set passed for root includes root itself, which the listing below drops; the empty
        // flag set is passed explicitly.
        workingset.write("root", new HashSet<>(Arrays.asList("root", "a", "b")), ReloadService.Change.added, EnumSet.noneOf(WorkingSet.Flags.class));
        workingset.write("a", "a1", ReloadService.Change.added);
        workingset.write("a1", "x", ReloadService.Change.added);
        // Metadata for a1, two levels under root, so the recursive delete below can be seen to
        // purge it.
        metadata.write("a1", MetadataStorage.Key.sync, MetadataStorage.Key.sync.toDictionary());
        // Container never lists itself
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), workingset.list("root"));
        // Change and badge leave the index alone
        workingset.write("root", "c", ReloadService.Change.changed);
        workingset.write("root", "c", ReloadService.Change.badge);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), workingset.list("root"));
        // Renamed away
        workingset.write("root", "b", ReloadService.Change.renamed);
        // A rename removes the child from the old container, as a delete would.
        assertEquals(Collections.singleton("a"), workingset.list("root"));
        // Deleted with all children below, their metadata purged
        workingset.write("root", "a", ReloadService.Change.deleted);
        assertTrue(workingset.list("root").isEmpty());
        assertTrue(workingset.list("a").isEmpty());
        assertTrue(workingset.list("a1").isEmpty());
        assertNull(metadata.read("a1", MetadataStorage.Key.sync));
        // Deleted without recursion leaves the metadata of children
        workingset.write("root", "d", ReloadService.Change.added);
        workingset.write("d", "d1", ReloadService.Change.added);
        metadata.write("d1", MetadataStorage.Key.sync, MetadataStorage.Key.sync.toDictionary());
        // With no flags d is unlisted and its own children are dropped from the index, but d1
        // keeps its metadata.
        workingset.write("root", "d", ReloadService.Change.deleted, EnumSet.noneOf(WorkingSet.Flags.class));
        assertTrue(workingset.list("root").isEmpty());
        assertTrue(workingset.list("d").isEmpty());
        assertNotNull(metadata.read("d1", MetadataStorage.Key.sync));
        // Closes the service opened before the first write.
        metadata.close();
    }
}
