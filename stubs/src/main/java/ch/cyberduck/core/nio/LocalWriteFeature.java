/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes a file on the local disk, at the offset when append is set, else replacing the contents.
 * On close the modification and creation date of the status are set and the attributes of the
 * written file become the reply.
 */
public class LocalWriteFeature implements Write<PathAttributes> {

    private final LocalSession session;

    public LocalWriteFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public StatusOutputStream<PathAttributes> write(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        final java.nio.file.Path parent = path.getParent();
        if(null != parent && !Files.isDirectory(parent)) {
            throw new NotfoundException(parent.toString());
        }
        if(Files.isDirectory(path)) {
            throw new AccessDeniedException(String.format("%s is a folder", file.getAbsolute()));
        }
        try {
            final FileChannel channel;
            if(status.isAppend()) {
                channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                channel.position(status.getOffset());
            }
            else {
                channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            }
            return new StatusOutputStream<PathAttributes>(Channels.newOutputStream(channel)) {
                private final AtomicBoolean closed = new AtomicBoolean();
                private PathAttributes reply = PathAttributes.EMPTY;

                @Override
                public void close() throws IOException {
                    if(closed.getAndSet(true)) {
                        return;
                    }
                    super.close();
                    LocalTimestampFeature.setTimes(path, status.getCreated(), status.getModified());
                    reply = LocalAttributesFinderFeature.toAttributes(path);
                    status.setResponse(reply);
                }

                @Override
                public PathAttributes getStatus() {
                    return reply;
                }
            };
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * Modification date of the status is set with the write
     */
    @Override
    public EnumSet<Flags> features(final Path file) {
        return EnumSet.of(Flags.timestamp, Flags.append);
    }

    @Override
    public void preflight(final Path file) throws BackgroundException {
        if(!LocalTouchFeature.isWritable(file)) {
            throw new AccessDeniedException(String.format("Cannot write %s", file.getAbsolute()));
        }
    }
}
