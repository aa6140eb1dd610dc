/*
 * Stores NSDictionary metadata per file and key by encoding each dictionary to bytes with the
 * writer, handing the bytes to a MetadataStorage, and decoding them again with the reader on read.
 * All work runs on the calling thread, so the futures returned by write and delete are already
 * complete when they are returned. open must succeed before storage calls can work, and close and
 * destroy pass straight to storage.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import com.dd.plist.NSDictionary;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File is a type parameter naming the key type of the storage, not java.io.File.
 */
public class DefaultMetadataService<File> implements MetadataService<File> {
    private static final Logger log = LogManager.getLogger(DefaultMetadataService.class.getName());

    private final MetadataStorage<File> storage;
    private final FileMetadataReader<NSDictionary> reader;
    private final FileMetadataWriter<NSDictionary> writer;

    /**
     * Pairs the storage with BinaryPlistFileMetadataReader and BinaryPlistFileMetadataWriter as
     * the byte codec.
     */
    public DefaultMetadataService(final MetadataStorage<File> storage) {
        this(storage, new BinaryPlistFileMetadataReader(), new BinaryPlistFileMetadataWriter());
    }

    public DefaultMetadataService(final MetadataStorage<File> storage, final FileMetadataReader<NSDictionary> reader,
                                  final FileMetadataWriter<NSDictionary> writer) {
        this.storage = storage;
        this.reader = reader;
        this.writer = writer;
    }

    @Override
    public MetadataService<File> open(final Local directory) throws LocalAccessDeniedException {
        try {
            storage.open();
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public void close() {
        storage.close();
    }

    @Override
    public void destroy() {
        log.warn("Delete storage {}", storage);
        storage.destroy();
    }

    /**
     * @param file       File
     * @param dictionary Dictionary of key value pairs
     * @return True if successful.
     */
    @Override
    public Future<Boolean> write(final File file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        log.debug("Write metadata {} for file {}", key, file);
        try {
            storage.set(file, key, writer.write(dictionary));
            return ConcurrentUtils.constantFuture(true);
        }
        catch(IOException e) {
            log.warn("Failure {} writing {} attributes for {}", e, key, file);
            return ConcurrentUtils.constantFuture(false);
        }
        catch(Exception e) {
            log.error("Failure {} writing {} attributes for {}", e, key, file);
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public NSDictionary read(final File file, final MetadataStorage.Key key) {
        log.trace("Read metadata {} for file {}", key, file);
        try {
            final ByteBuffer value = storage.get(file, key);
            return reader.read(value);
        }
        catch(IOException e) {
            log.error("Failure {} reading {} attributes for {}", e, key, file);
        }
        return null;
    }

    /**
     * Delete attributes for key
     */
    @Override
    public Future<Boolean> delete(final File file, final MetadataStorage.Key key) {
        try {
            log.debug("Delete metadata {} for file {}", key, file);
            storage.delete(file, key);
            return ConcurrentUtils.constantFuture(true);
        }
        catch(IOException e) {
            log.warn("Failure {} deleting {} attributes for {}", e, key, file);
            return ConcurrentUtils.constantFuture(false);
        }
        catch(Exception e) {
            log.error("Failure {} deleting {} attributes for {}", e, key, file);
            return Futures.immediateFailedFuture(e);
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DefaultMetadataService{");
        sb.append("storage=").append(storage);
        sb.append('}');
        return sb.toString();
    }
}
