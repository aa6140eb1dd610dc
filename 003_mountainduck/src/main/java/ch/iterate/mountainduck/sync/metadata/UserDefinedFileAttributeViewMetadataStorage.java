/*
 * Stores metadata values as user-defined extended attributes of local files through Java NIO,
 * naming each attribute after the key's namespaced string form. Each call looks up the attribute
 * view on the file itself without following symbolic links. When the file system offers no such
 * view, the call throws an IOException wrapping UnsupportedException. Get returns null when
 * reading raises NoSuchFileException.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDefinedFileAttributeViewMetadataStorage implements MetadataStorage<Local> {
    private static final Logger log = LogManager.getLogger(UserDefinedFileAttributeViewMetadataStorage.class.getName());

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        final UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(file.getAbsolute()), UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        // Writing an attribute that already exists replaces its value.
        view.write(key.toString(), value);
    }

    @Override
    public ByteBuffer get(final Local file, final Key key) throws IOException {
        final UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(file.getAbsolute()), UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        try {
            // The buffer is sized to the attribute's stored length so the whole value fits in one
            // read.
            final ByteBuffer buffer = ByteBuffer.allocate(view.size(key.toString()));
            view.read(key.toString(), buffer);
            // Flipping sets the position back to zero and the limit to the bytes read, so callers
            // can read the value from the start.
            buffer.flip();
            return buffer;
        }
        catch(NoSuchFileException e) {
            return null;
        }
    }

    @Override
    public void delete(final Local file, final Key key) throws IOException {
        log.debug("Remove xattr {} for file {}", key, file);
        final UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(file.getAbsolute()), UserDefinedFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS
        );
        if(null == view) {
            throw new IOException(new UnsupportedException());
        }
        // Removes the attribute under the key's namespaced name.
        view.delete(key.toString());
    }
}
