/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.commons.io.input.BoundedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Reads a file on the local disk, from the offset when append is set; the length then limits the
 * range read
 */
public class LocalReadFeature implements Read {

    private final LocalSession session;

    public LocalReadFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public InputStream read(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        if(Files.isDirectory(path)) {
            throw new AccessDeniedException(String.format("%s is a folder", file.getAbsolute()));
        }
        try {
            final FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            if(status.isAppend()) {
                channel.position(status.getOffset());
            }
            final InputStream in = Channels.newInputStream(channel);
            if(status.isAppend() && status.getLength() > 0) {
                return BoundedInputStream.builder().setInputStream(in).setMaxCount(status.getLength()).get();
            }
            return in;
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public boolean offset(final Path file) {
        return true;
    }

    @Override
    public void preflight(final Path file) throws BackgroundException {
        if(!Files.exists(Paths.get(file.getAbsolute()))) {
            throw new NotfoundException(file.getAbsolute());
        }
        if(!Files.isReadable(Paths.get(file.getAbsolute()))) {
            throw new AccessDeniedException(String.format("Cannot read %s", file.getAbsolute()));
        }
    }
}
