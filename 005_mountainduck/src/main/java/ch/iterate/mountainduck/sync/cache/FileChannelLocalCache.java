/*
 * Serves reads, writes and truncation of cached files through java.nio FileChannels kept open in
 * two size-bounded LRU caches, one opened for reading and one for writing, both keyed by the local
 * file. Before a read the file's write channel is closed, and before a write or truncate its read
 * channel is closed, so normally at most one of the two is cached per file. Delete, trash, rename
 * and closing the whole cache release the channels before handing off to the session cache
 * superclass. A closed cache state makes read, write and truncate fail with
 * ConnectionCanceledException.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.exception.FilesystemIOExceptionMappingService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileChannelLocalCache<Inode> extends SessionLocalCache<Inode> implements LocalCache<Inode> {
    private static final Logger log = LogManager.getLogger(FileChannelLocalCache.class.getName());

    /**
     * The entry limit for both caches comes from the preference fs.sync.filechannel.cache.size. A
     * miss runs the matching open method, and an eviction runs closeEvicted.
     */
    private final LRUCache<Local, FileChannel> readChannelCache
            = LRUCache.usingLoader(this::openReadChannel, this::closeEvicted, PreferencesFactory.get().getLong("fs.sync.filechannel.cache.size"), -1L, false);

    private final LRUCache<Local, FileChannel> writeChannelCache
            = LRUCache.usingLoader(this::openWriteChannel, this::closeEvicted, PreferencesFactory.get().getLong("fs.sync.filechannel.cache.size"), -1L, false);

    public FileChannelLocalCache(final Controller controller, final Host bookmark,
                                 final Local directory, final FileidMapper<Inode> fileid, final MetadataService<Local> metadata) {
        super(controller, bookmark, directory, fileid, metadata);
    }

    /**
     * Only size-based evictions close the channel here. Explicit removal through closeChannel has
     * already closed it and reports wasEvicted as false, so the channel is not closed twice.
     * Failures are only logged.
     */
    private void closeEvicted(final RemovalNotification<Local, FileChannel> notification) {
        if(notification.wasEvicted() && notification.getValue() != null) {
            try {
                notification.getValue().close();
            }
            catch(IOException e) {
                log.warn("Failure closing file channel for {}", notification.getKey());
            }
        }
    }

    /**
     * The loader cannot throw checked exceptions, so an IOException, for example from a missing
     * file, is wrapped in UncheckedExecutionException. The callers' catch blocks unwrap it again.
     */
    private FileChannel openReadChannel(final Local local) {
        try {
            return FileChannel.open(Paths.get(local.getAbsolute()), StandardOpenOption.READ);
        }
        catch(IOException e) {
            throw new UncheckedExecutionException(e);
        }
    }

    private FileChannel openWriteChannel(final Local local) {
        try {
            // Opens with WRITE and without CREATE, so the local file must already exist. Failures
            // are wrapped the same way as for reading.
            return FileChannel.open(Paths.get(local.getAbsolute()), StandardOpenOption.WRITE);
        }
        catch(IOException e) {
            throw new UncheckedExecutionException(e);
        }
    }

    @Override
    public void close() throws BackgroundException {
        // Close previous file channels
        readChannelCache.asMap().forEach((local, fileChannel) -> {
            try {
                closeChannel(readChannelCache, local);
            }
            catch(BackgroundException e) {
                log.warn("Failure closing file channel for {}", local);
            }
        });
        writeChannelCache.asMap().forEach((local, fileChannel) -> {
            try {
                closeChannel(writeChannelCache, local);
            }
            catch(BackgroundException e) {
                log.warn("Failure closing file channel for {}", local);
            }
        });
        super.close();
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        log.debug("Truncate file {}", file);
        switch(getState()) {
            case closed:
                throw new ConnectionCanceledException();
        }
        final Local local = this.toLocal(file);
        try {
            // Drops any cached read channel before the size changes.
            closeChannel(readChannelCache, local);
            // Modify file by updating the file size
            final FileChannel channel = writeChannelCache.get(local).truncate(size);
            // Example: truncating a 10 byte file to 15 leaves channel.size() at 10, so diff is 5
            // and one zero byte written at offset 14 grows the file to 15 bytes. Truncating it to
            // 4 gives diff 0 and no write.
            final long diff = size - channel.size();
            if(diff > 0) {
                // Extend file with zeros up to requested size
                channel.write(ByteBuffer.allocate(1), size - 1);
            }
            // Unlike write, truncate does not keep its write channel cached afterwards.
            closeChannel(writeChannelCache, local);
        }
        catch(UncheckedExecutionException e) {
            // Loader failures arrive wrapped. An IOException root cause is mapped like a direct
            // I/O error, and any other cause becomes a generic BackgroundException.
            if(ExceptionUtils.getRootCause(e) instanceof IOException) {
                // Map root cause I/O exception
                throw new FilesystemIOExceptionMappingService().map((IOException) ExceptionUtils.getRootCause(e));
            }
            throw new BackgroundException(ExceptionUtils.getRootCause(e));
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        log.debug("Delete file {}", file);
        // Only files have channels. Releasing both modes before the local file is removed means no
        // cached channel still points at it.
        if(file.isFile()) {
            this.close(file, FilesystemCallbacks.Mode.read, Application.notfound);
            this.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
        }
        return super.delete(file, recursive);
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        if(file.isFile()) {
            // Same release as for delete, before the file is moved to the trash.
            this.close(file, FilesystemCallbacks.Mode.read, Application.notfound);
            this.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
        }
        return super.trash(file);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        log.debug("Rename file {} to {}", file, target);
        if(file.isFile()) {
            // Releases both channels under the old path, since the caches are keyed by the local
            // file that the rename moves.
            this.close(file, FilesystemCallbacks.Mode.read, Application.notfound);
            this.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
        }
        return super.rename(file, target);
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        switch(getState()) {
            case closed:
                throw new ConnectionCanceledException();
        }
        try {
            final Local local = this.toLocal(file);
            // Releases any write channel, keeping to one cached channel per file at a time.
            closeChannel(writeChannelCache, local);
            // Get existing open channel or create new
            final FileChannel channel = readChannelCache.get(local);
            // A positional read leaves the channel position alone, so one cached channel serves
            // reads at any offset. At end of file read returns -1, which the min passes through
            // unchanged.
            final int read = channel.read(ByteBuffer.wrap(chunk, 0, count), offset);
            return Math.min(read, count);
        }
        catch(UncheckedExecutionException e) {
            if(ExceptionUtils.getRootCause(e) instanceof IOException) {
                // Map root cause I/O exception
                throw new FilesystemIOExceptionMappingService().map((IOException) ExceptionUtils.getRootCause(e));
            }
            throw new BackgroundException(ExceptionUtils.getRootCause(e));
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        switch(getState()) {
            case closed:
                throw new ConnectionCanceledException();
        }
        final Local local = this.toLocal(file);
        try {
            closeChannel(readChannelCache, local);
            // Get existing open channel or create new
            final FileChannel channel = writeChannelCache.get(local);
            // Modify file at current offset
            final int written = channel.write(ByteBuffer.wrap(chunk, 0, count), offset);
            return Math.min(written, count);
        }
        catch(UncheckedExecutionException e) {
            if(ExceptionUtils.getRootCause(e) instanceof IOException) {
                // Map root cause I/O exception
                throw new FilesystemIOExceptionMappingService().map((IOException) ExceptionUtils.getRootCause(e));
            }
            throw new BackgroundException(ExceptionUtils.getRootCause(e));
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        // Channels are only released while the cache is open. In every state the superclass close
        // still runs and supplies the returned status.
        switch(getState()) {
            case open:
                switch(flags) {
                    case read:
                        if(file.isFile()) {
                            closeChannel(readChannelCache, this.toLocal(file));
                        }
                        return super.close(file, flags, application, releaseLock);
                    case write:
                        if(file.isFile()) {
                            // Closing for write releases both channels, while closing for read
                            // releases only the read channel.
                            closeChannel(readChannelCache, this.toLocal(file));
                            closeChannel(writeChannelCache, this.toLocal(file));
                        }
                        return super.close(file, flags, application, releaseLock);
                    default:
                        return super.close(file, flags, application, releaseLock);
                }
        }
        return super.close(file, flags, application, releaseLock);
    }

    private void closeChannel(final LRUCache<Local, FileChannel> cache, final Local local) throws BackgroundException {
        try {
            // The contains check keeps get from loading, and so opening, a new channel only to
            // close it. The channel is closed before removal, so closeEvicted does not close it
            // again.
            if(cache.contains(local)) {
                final FileChannel channel = cache.get(local);
                channel.close();
                cache.remove(local);
            }
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public Version version() {
        // Reports the cleartext layout, version 1.
        return new Version(Type.cleartext, 1);
    }
}
