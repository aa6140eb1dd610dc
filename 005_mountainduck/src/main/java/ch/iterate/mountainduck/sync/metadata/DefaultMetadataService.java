/*
 * Stores metadata dictionaries in a MetadataStorage, encoding them with a FileMetadataWriter on
 * write and decoding the stored bytes with a FileMetadataReader on read. Every returned future is
 * already complete. It carries true on success, or false when the storage or encoder throws an
 * IOException, which is logged rather than thrown.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.log4j.Logger;

public class DefaultMetadataService implements MetadataService<NSDictionary> {
    private static final Logger log = Logger.getLogger(DefaultMetadataService.class.getName());

    private final MetadataStorage storage;
    private final FileMetadataReader<NSDictionary> reader;
    private final FileMetadataWriter<NSDictionary> writer;

    /**
     * Defaults to the binary property list encoding, so values written here can be read back by
     * the same reader.
     */
    public DefaultMetadataService(MetadataStorage storage) {
      this(storage, new BinaryPlistFileMetadataReader(), new BinaryPlistFileMetadataWriter());
    }

    public DefaultMetadataService(MetadataStorage storage, FileMetadataReader<NSDictionary> reader, FileMetadataWriter<NSDictionary> writer) {
        this.storage = storage;
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Closing also closes the storage passed in, so that storage must not be shared with a service
     * still in use.
     */
    @Override
    public void close() {
        storage.close();
    }

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Write metadata %s for file %s", key, file));
        }
        try {
            // Encoding happens before the storage call, so an encoding failure leaves the stored
            // value untouched.
            storage.set(file, key, writer.write(file, dictionary));
            return ConcurrentUtils.constantFuture(true);
        }
        catch(IOException e) {
            log.error(String.format("Failure %s writing %s attributes for %s", e, key, file));
            return ConcurrentUtils.constantFuture(false);
        }
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Read metadata %s for file %s", key, file));
        }
        try {
            // An absent value comes back as null and is passed to the reader; the default binary
            // plist reader maps it to null.
            final ByteBuffer value = storage.get(file, key);
            return reader.read(value);
        }
        catch(IOException e) {
            log.error(String.format("Failure %s reading %s attributes for %s", e, key, file));
            return null;
        }
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        try {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Delete metadata %s for file %s", key, file));
            }
            storage.delete(file, key);
            return ConcurrentUtils.constantFuture(true);
        }
        catch(IOException e) {
            log.error(String.format("Failure %s deleting %s attributes for %s", e, key, file));
            return ConcurrentUtils.constantFuture(false);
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
