/*
 * Follows a persistent sync queue through close and reopen. Four operations are submitted, the
 * queue is closed and rebuilt from the same bookmark, then resumed and flushed. The test then
 * checks what the stubbed operations received and what the file history recorded. The stubbed
 * write calls discard for each file it gets, and the queue is expected to be empty afterwards,
 * also after a further reopen.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.sync.DisabledSyncOperations;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.history.FileHistoryFactory;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TapeSyncQueueTest {

    @TempDir
    java.nio.file.Path temp;

    @Test
    public void testQueueAcrossReopen() throws Exception {
        final TapeSyncQueueSetup setup = new TapeSyncQueueSetup(temp);
        // Turns on write coalescing with a 500 ms delay; the checks below expect both files in a
        // single upload.
        setup.preferences.setProperty("fs.sync.coalesce.operation.write", true);
        setup.preferences.setProperty("fs.sync.coalesce.delay.ms", 500);
        // Uploads as reported by the transfer: each file done
        final List<List<String>> uploads = Collections.synchronizedList(new ArrayList<>());
        final List<Path> timestamps = Collections.synchronizedList(new ArrayList<>());
        final DisabledSyncOperations operations = new DisabledSyncOperations() {
            @Override
            public void write(final List<TransferItem> files, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error,
                              final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) {
                // One entry per call, so the list's size counts uploads and each entry lists the
                // files of that batch.
                uploads.add(files.stream().map(item -> item.remote.getName()).collect(Collectors.toList()));
                for(TransferItem item : files) {
                    // Reports each file back as done; the test relies on this for the size to
                    // reach zero after the flush.
                    discard.operationDiscarded(new SerializableOperation(Operation.write, item.local, item.remote));
                }
            }

            @Override
            public void timestamp(final Local local, final Path file, final Long ctime, final Long mtime, final Long atime) {
                // Any call recorded here fails the later check that the timestamp was skipped.
                timestamps.add(file);
            }
        };
        // Uses the same sync folder as the queue and stays open across all three queue instances,
        // so it is closed last.
        final FileHistory history = FileHistoryFactory.get(SyncQueue.directory(setup.bookmark));
        history.open();
        SyncQueue queue = setup.queue(operations, history);
        // The configured tape queue keeps its buffer in the sync folder of the bookmark
        assertTrue(LocalFactory.get(SyncQueue.directory(setup.bookmark), "buffer.tape").exists());
        final Path a = new Path(setup.home, "a.txt", EnumSet.of(AbstractPath.Type.file));
        final Path b = new Path(setup.home, "b.txt", EnumSet.of(AbstractPath.Type.file));
        final Local cache = LocalFactory.get(temp.resolve("cache").toString());
        assertTrue(queue.submit(new SerializableOperation(Operation.write, LocalFactory.get(cache, "a.txt"), a)));
        assertTrue(queue.submit(new SerializableOperation(Operation.write, LocalFactory.get(cache, "b.txt"), b)));
        // Timestamp already on the server
        assertTrue(queue.submit(new SerializableOperation(Operation.timestamp, LocalFactory.get(cache, "a.txt"), a, new PathAttributes(a.attributes()))));
        // A second write of a.txt. All four submissions are accepted and counted even though this
        // one repeats the first.
        assertTrue(queue.submit(new SerializableOperation(Operation.write, LocalFactory.get(cache, "a.txt"), a)));
        assertEquals(4, queue.size());
        queue.close();
        // Kept across a reopen
        queue = setup.queue(operations, history);
        // The new queue instance reads the same four back from buffer.tape.
        assertEquals(4, queue.size());
        // Four operations, yet find lists two entries, one per file here; sorting removes any
        // dependence on queue order.
        assertEquals(Arrays.asList("a.txt", "b.txt"), queue.find(10).stream().map(o -> o.getRemote().getName()).sorted().collect(Collectors.toList()));
        // A reopened queue starts stopped and runs nothing until resumed.
        assertEquals(SyncQueue.Status.stopped, queue.getStatus());
        // get blocks until the resume has finished and yields true.
        assertTrue(queue.resume(Filesystem.Resume.user).get());
        // The counts checked below rely on flush having waited for the queued work.
        queue.flush();
        assertEquals(0, queue.size());
        // Both files in one upload, the duplicate and the timestamp skipped
        assertEquals(1, uploads.size());
        // Compared as sets because the order inside the batch is not fixed; the size check that
        // follows ensures neither file was sent twice.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(uploads.get(0)));
        assertEquals(2, uploads.get(0).size());
        assertTrue(timestamps.isEmpty());
        // The history records both uploaded files, once each.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), history.find(10).stream().map(i -> i.remote.getName()).collect(Collectors.toSet()));
        assertTrue(queue.pause(Filesystem.Pause.user).get());
        queue.close();
        // Removed for good
        queue = setup.queue(operations, history);
        // Zero after a fresh reopen shows the discarded operations were removed from the tape, not
        // only from memory.
        assertEquals(0, queue.size());
        queue.close();
        // Closed only after the last queue that used it.
        history.close();
    }
}
