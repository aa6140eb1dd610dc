package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.NotfoundException;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Stores metadata as extended attributes through the native getxattr family, called via JNA.
 * Symbolic links are never followed.
 */
public class ExtendedAttributesMetadataStorage implements MetadataStorage {
    private static final Logger log = Logger.getLogger(ExtendedAttributesMetadataStorage.class.getName());

    private static final XAttr xattr = Native.load(XAttr.class);

    interface XAttr extends Library {
        // Do not follow symbolic links
        int XATTR_NOFOLLOW = 0x0001;
        // Fail if the attribute already exists
        int XATTR_CREATE = 0x0002;
        // Fail if the attribute does not exist
        int XATTR_REPLACE = 0x0004;
        /**
         * Unused here. Kept to match the native option flags.
         */
        int XATTR_NOSECURITY = 0x0008;
        int XATTR_NODEFAULT = 0x0010;
        int XATTR_SHOWCOMPRESSION = 0x0020;

        // Maximum attribute name length
        int XATTR_MAXNAMELEN = 127;

        // Name of the attribute containing the Finder information of a file
        String XATTR_FINDERINFO_NAME = "com.apple.FinderInfo";
        // Name of the attribute containing the resource fork of a file
        String XATTR_RESOURCEFORK_NAME = "com.apple.ResourceFork";

        /**
         * The getxattr() function retrieves the value to the extended attribute identified by name
         * and associated with the given path in the file system. The length of the attribute
         * value is returned. These functions can be used to retrieve both user-specified attributes
         * and system extended attributes.
         * <p>
         * When the size of the buffer is not large enough or the attribute does not exist, then
         * errno is set appropriately.
         */
        long getxattr(String path, String name, Pointer value, long size, int position, int options);

        /**
         * The setxattr() function sets the value of the extended attribute identified by name and
         * associated with the given path in the file system. The size parameter indicates the
         * size of the input buffer pointed to by value.
         * <p>
         * Attributes names are NUL-terminated UTF-8 strings.
         */
        int setxattr(String path, String name, Pointer value, long size, int position, int options);

        /**
         * Removes the extended attribute identified by name and associated with the given
         * path in the file system.
         */
        int removexattr(String path, String name, int options);

        /**
         * Retrieves a list of the names of extended attributes associated with path in the filesystem.
         * The namebuf buffer is filled with a sequence of null-terminated strings.
         */
        long listxattr(String path, Pointer namebuf, long size, int options);
    }

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        final String type = key.toString();
        this.set(file, type, value);
    }

    public void set(final Local file, final String type, final ByteBuffer value) throws IOException {
        if(!file.exists()) {
            throw new IOException(new NotfoundException(file.getAbsolute()));
        }
        // Locks on the Local instance. This only serialises callers that share the same object.
        synchronized(file) {
            // Copies the whole backing array into native memory. A failing setxattr is reported
            // as an IOException.
            final Memory valueBuffer = new Memory(value.array().length);
            valueBuffer.write(0, value.array(), 0, value.array().length);
            final int result = xattr.setxattr(file.getAbsolute(), type, valueBuffer, valueBuffer.size(), 0, XAttr.XATTR_NOFOLLOW);
            if(result != 0) {
                throw new IOException(String.format("Failure writing extended attribute %s of %s with error %d",
                        type, file.getAbsolute(), Native.getLastError()));
            }
        }
    }

    @Override
    public ByteBuffer get(final Local file, final Key key) throws IOException {
        final String type = key.toString();
        return this.get(file, type);
    }

    public ByteBuffer get(final Local file, final String type) throws IOException {
        synchronized(file) {
            // The first call passes a null buffer to ask for the size. A negative result, for
            // example when there is no attribute, gives null.
            final long bufferLength = xattr.getxattr(file.getAbsolute(), type, null, 0, 0, XAttr.XATTR_NOFOLLOW);
            if(bufferLength < 0) {
                return null;
            }
            final Memory valueBuffer = new Memory(bufferLength);
            // The attribute can change between the two calls, so the actual length from the second
            // call is used.
            final long valueLength = xattr.getxattr(file.getAbsolute(), type, valueBuffer, bufferLength, 0, XAttr.XATTR_NOFOLLOW);
            if(valueLength < 0) {
                return null;
            }
            try {
                // toIntExact fails above Integer.MAX_VALUE bytes. That failure is reported as an
                // IOException.
                return ByteBuffer.wrap(valueBuffer.getByteArray(0, Math.toIntExact(valueLength)));
            }
            catch(ArithmeticException e) {
                log.warn(String.format("Overflow reading extended attributes of %s for key %s", file, type));
                throw new IOException(e);
            }
        }
    }

    @Override
    public void delete(final Local file, final Key key) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Remove xattr %s for file %s", key, file));
        }
        synchronized(file) {
            // Errors from removexattr are ignored, including for an attribute that is absent.
            xattr.removexattr(file.getAbsolute(), key.toString(), XAttr.XATTR_NOFOLLOW);
        }
    }

    @Override
    public void close() {
    }
}
