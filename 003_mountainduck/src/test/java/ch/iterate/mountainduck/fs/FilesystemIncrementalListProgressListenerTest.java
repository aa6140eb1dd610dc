package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.NullComparator;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.nio.LocalProtocol;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Checks that a listing collected under one comparator can still be searched under another.
 */
public class FilesystemIncrementalListProgressListenerTest {

    @Test
    public void testSearchUnsortedVaultFolder() throws Exception {
        // Listings of the server come sorted by name
        final FilesystemIncrementalListProgressListener listener = new FilesystemIncrementalListProgressListener(
                new Host(new LocalProtocol()), new DisabledProgressListener(), Comparator.naturalOrder());
        // Clear names of a vault folder come in the order of their encrypted names
        final Path vault = new Path("/docs/Vault", EnumSet.of(AbstractPath.Type.directory));
        // The chunk lists "note.txt" before "agenda.txt", so it is not in the natural name order
        // the listener was built with.
        listener.chunk(vault, new AttributedList<>(Arrays.asList(new Path(vault, "note.txt", EnumSet.of(AbstractPath.Type.file)),
                new Path(vault, "agenda.txt", EnumSet.of(AbstractPath.Type.file)))));
        // The search runs after finish, so the whole chunk has been delivered.
        listener.finish();
        // Looked up without order as for vault folders
        assertEquals("agenda.txt", listener.search(vault, "agenda.txt", new NullComparator<>()).getName());
    }
}
