/*
 * Checks the command-line entry point of the serializable operation queue. Two operations are
 * submitted to a queue built the way the program builds it, the queue is closed, and main is given
 * the buffer.tape file in the bookmark's sync folder. Its captured standard output must hold
 * exactly one line per operation, in submission order, each naming the operation and the remote
 * path.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.DisabledSyncOperations;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SerializableOperationQueueTest {

    @TempDir
    java.nio.file.Path temp;

    @Test
    public void testMainPrintsQueuedOperations() throws Exception {
        final TapeSyncQueueSetup setup = new TapeSyncQueueSetup(temp);
        // Disabled operations and an empty history, because only what lands in the stored buffer
        // matters here.
        final SyncQueue queue = setup.queue(new DisabledSyncOperations(), FileHistory.EMPTY);
        queue.submit(new SerializableOperation(Operation.write, LocalFactory.get(temp.resolve("cache/a.txt").toString()),
                new Path(setup.home, "a.txt", EnumSet.of(AbstractPath.Type.file))));
        queue.submit(new SerializableOperation(Operation.mkdir, LocalFactory.get(temp.resolve("cache/d").toString()),
                new Path(setup.home, "d", EnumSet.of(AbstractPath.Type.directory))));
        // Closed so the tape is released before main opens the same file.
        queue.close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Autoflush and UTF-8 make every printed line reach the buffer as it is decoded below; the
        // finally block puts the real output back.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            SerializableOperationQueue.main(new String[]{LocalFactory.get(SyncQueue.directory(setup.bookmark), "buffer.tape").getAbsolute()});
        }
        finally {
            System.setOut(stdout);
        }
        final String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("operation=write") && lines[0].contains(setup.home.getAbsolute() + "/a.txt"), lines[0]);
        assertTrue(lines[1].contains("operation=mkdir") && lines[1].contains(setup.home.getAbsolute() + "/d"), lines[1]);
    }
}
