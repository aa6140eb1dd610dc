/*
 * Tests the tape file history kept in a bookmark's sync folder. Items added through the history
 * the factory creates are read back newest first, kept across a close and reopen, trimmed and
 * cleared. The class's command-line entry point prints them. Each test builds a fresh
 * TapeSyncQueueSetup in a temporary folder before any history is created, so preferences and the
 * bookmark are in place.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.local.Application;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.tape.TapeSyncQueueSetup;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TapeFileHistoryTest {

    @TempDir
    java.nio.file.Path temp;

    private TapeSyncQueueSetup setup;
    private Local directory;

    @BeforeEach
    public void setup() throws Exception {
        // Runs first so the preferences it installs are in place before the sync folder is derived
        // from the bookmark.
        setup = new TapeSyncQueueSetup(temp);
        directory = SyncQueue.directory(setup.bookmark);
    }

    /**
     * Builds a history item for a file of that name under the server home, with a local path under
     * /Volumes/server, and its origin derived from the operation.
     */
    private FileHistory.Item item(final String name, final Operation operation) {
        return new FileHistory.Item(new Path(setup.home, name, EnumSet.of(AbstractPath.Type.file)), LocalFactory.get("/Volumes/server/" + name),
                FileHistory.Item.Origin.fromOperation(operation), operation);
    }

    /**
     * Remote names in the order the history returned them, so the assertions check order as well
     * as content.
     */
    private static List<String> names(final List<FileHistory.Item> items) {
        return items.stream().map(i -> i.remote.getName()).collect(Collectors.toList());
    }

    @Test
    public void testRecordAndTrim() throws Exception {
        // The configured history keeps a tape in the sync folder of the bookmark
        final FileHistory history = FileHistoryFactory.get(directory);
        assertInstanceOf(TapeFileHistory.class, history);
        history.open();
        // Adds f0.txt up to f11.txt in order, twelve items in all.
        for(int i = 0; i < 12; i++) {
            history.add(this.item(String.format("f%d.txt", i), Operation.write));
        }
        history.add(this.item("f11.txt", Operation.write));
        history.add(this.item("x.tmp", Operation.write));
        final FileHistory.Item failed = this.item("g.txt", Operation.read);
        failed.failure = new ConnectionRefusedException("Refused", "Detail", null);
        failed.application = new Application("com.example.editor");
        // The last four added are f11.txt from the loop, f11.txt again, x.tmp and g.txt. Newest
        // first that gives g.txt, x.tmp dropped, then f11.txt once, which is the pair asserted
        // next.
        history.add(failed);
        // Newest first of the last 4, temporary files left out, repeated item once
        assertEquals(Arrays.asList("g.txt", "f11.txt"), names(history.find(4)));
        history.close();
        // Kept across a reopen, at most fs.sync.history.peek.size
        final TapeFileHistory reopened = new TapeFileHistory(directory);
        reopened.open();
        // Eight names come back although twenty are asked for and thirteen distinct non-temporary
        // files were added (f0 to f11 and g.txt): g.txt, then f11.txt down to f5.txt.
        assertEquals(Arrays.asList("g.txt", "f11.txt", "f10.txt", "f9.txt", "f8.txt", "f7.txt", "f6.txt", "f5.txt"), names(reopened.find(20)));
        final FileHistory.Item read = reopened.find(1).get(0);
        // A read operation gives the remote origin through Origin.fromOperation, and the failure
        // and application checked next survived the reopen.
        assertEquals(FileHistory.Item.Origin.remote, read.origin);
        assertEquals("Refused", read.failure.getMessage());
        assertEquals("com.example.editor", read.application.getIdentifier());
        reopened.trim(2);
        assertEquals(Arrays.asList("g.txt"), names(reopened.find(20)));
        // After clear, find gives an empty list rather than null, or isEmpty would throw.
        reopened.clear();
        assertTrue(reopened.find(20).isEmpty());
        reopened.close();
    }

    @Test
    public void testMainPrintsItems() throws Exception {
        final FileHistory history = FileHistoryFactory.get(directory);
        history.open();
        history.add(this.item("a.txt", Operation.write));
        history.add(this.item("b.txt", Operation.delete));
        // Closed before main opens the same sync folder on its own.
        history.close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real standard output is saved so the finally block restores it even when main
        // throws.
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            TapeFileHistory.main(new String[]{directory.getAbsolute()});
        }
        finally {
            System.setOut(stdout);
        }
        // Splits on any line break. One line per item is expected, here in the order added: a.txt,
        // then b.txt.
        final String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains(setup.home.getAbsolute() + "/a.txt") && lines[0].contains("operation=write"), lines[0]);
        assertTrue(lines[1].contains(setup.home.getAbsolute() + "/b.txt") && lines[1].contains("operation=delete"), lines[1]);
    }
}
