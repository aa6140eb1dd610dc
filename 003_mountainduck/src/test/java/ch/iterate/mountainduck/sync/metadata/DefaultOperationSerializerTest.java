/*
 * Checks that a rename operation survives the operation serializer and a binary property list
 * encoding with every field intact. It also checks that a delete without optional fields reads
 * back with default values. Finally it checks that a failure serialized with its operation comes
 * back with the same operation, failure type, message and detail. Global preferences are reset
 * before each test so both serializers run against the filesystem defaults.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class DefaultOperationSerializerTest {

    @BeforeEach
    public void preferences() {
        final Preferences preferences = new Preferences();
        // Makes this instance the global preferences seen by the serializers.
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
    }

    @Test
    public void testSerializeReadBack() throws Exception {
        final Path folder = new Path("/home/d", EnumSet.of(AbstractPath.Type.directory));
        final PathAttributes attr = new PathAttributes();
        attr.setSize(5L);
        attr.setLockId("l1");
        // Source and target are given both as local files and as remote paths under /home/d, with
        // attributes, length 5 and an application; the timestamp is set explicitly so it can be
        // compared after reading back.
        final SerializableOperation operation = new SerializableOperation(Operation.rename,
                LocalFactory.get("/cache/d/a.txt"), LocalFactory.get("/cache/d/b.txt"),
                new Path(folder, "a.txt", EnumSet.of(AbstractPath.Type.file)), new Path(folder, "b.txt", EnumSet.of(AbstractPath.Type.file)),
                attr, 5L, new Application("com.example.editor")).withTimestamp(1000L);
        // Through a binary property list as the tape stores it
        final SerializableOperation read = new DefaultOperationSerializer().deserialize((NSDictionary) BinaryPropertyListParser.parse(
                BinaryPropertyListWriter.writeToArray(new DefaultOperationSerializer().serialize(operation))));
        // The field checks after the equality check show which argument maps to which getter: the
        // second local file is the local argument and the second remote path is the argument.
        assertEquals(operation, read);
        assertEquals(Operation.rename, read.getOperation());
        assertEquals(LocalFactory.get("/cache/d/b.txt"), read.getLocalArg());
        assertEquals("/home/d/b.txt", read.getArg().getAbsolute());
        // The remote path's parent must read back equal to the original directory path.
        assertEquals(folder, read.getRemote().getParent());
        assertEquals("l1", read.getAttr().getLockId());
        assertEquals(5L, read.getLength());
        assertEquals("com.example.editor", read.getApplication().getIdentifier());
        assertEquals(1000L, read.getTimestamp());
        // Optional fields left out
        final SerializableOperation delete = new DefaultOperationSerializer().deserialize(new DefaultOperationSerializer().serialize(
                new SerializableOperation(Operation.delete, null, new Path(folder, "a.txt", EnumSet.of(AbstractPath.Type.file)))));
        // The delete is built with a null local file and no target, so the local file and the
        // argument must both read back as null.
        assertNull(delete.getLocal());
        assertNull(delete.getArg());
        // The length reads back as -1 and the application as Application.notfound, the values for
        // a length and application that were never set.
        assertEquals(-1L, delete.getLength());
        assertEquals(Application.notfound, delete.getApplication());
        // Failure with its operation
        final SerializableOperationException failure = new DefaultExceptionSerializer().deserialize(
                new DefaultExceptionSerializer().serialize(operation, new ConnectionRefusedException("Refused", "Detail", null)));
        // The failure carries the whole operation, which must equal the one serialized with it.
        assertEquals(operation, failure.getOperation());
        // A refused connection is reported with the network failure type.
        assertEquals(FailureDiagnostics.Type.network, failure.getType());
        assertEquals("Refused", failure.getMessage());
        // Message and detail read back as the two strings given to the exception.
        assertEquals("Detail", failure.getDetail(false));
    }
}
