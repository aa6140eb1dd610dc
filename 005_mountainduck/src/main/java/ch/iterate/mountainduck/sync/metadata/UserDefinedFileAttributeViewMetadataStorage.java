/*
 * Stores each key's bytes as a user-defined extended attribute of the local file through Java
 * NIO's UserDefinedFileAttributeView, naming the attribute with the key's prefixed string.
 * Symbolic links are not followed, so the attributes belong to the link itself. On a file system
 * without that view, every operation fails with an IOException that wraps UnsupportedException.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.UnsupportedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;

import org.apache.log4j.Logger;

public class UserDefinedFileAttributeViewMetadataStorage implements MetadataStorage {
    private static final Logger log = Logger.getLogger(UserDefinedFileAttributeViewMetadataStorage.class.getName());

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        final UserDefinedFileAttributeView view
                = Files.getFileAttributeView(Paths.get(file.getAbsolute()),
                UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        // Writes the buffer's remaining bytes and replaces any earlier value of the attribute.
        view.write(key.toString(), value);
    }

    @Override
    public ByteBuffer get(final Local file, final Key key) throws IOException {
        final UserDefinedFileAttributeView view
                = Files.getFileAttributeView(Paths.get(file.getAbsolute()),
                UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        try {
            // Sizes the buffer to the attribute's current length; a NoSuchFileException from size
            // or read yields null instead of an error.
            final ByteBuffer buffer = ByteBuffer.allocate(view.size(key.toString()));
            view.read(key.toString(), buffer);
            // Flipping sets position 0 and the limit at the bytes read, so callers can read the
            // value at once.
            buffer.flip();
            return buffer;
        }
        catch(NoSuchFileException e) {
            return null;
        }
    }

    @Override
    public void delete(final Local file, final Key key) throws IOException {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Remove xattr %s for file %s", key, file));
        }
        final UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(file.getAbsolute()),
                UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        view.delete(key.toString());
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
