/*
 * Stores metadata bytes for local files as extended attributes through JNA bindings to getxattr,
 * setxattr and removexattr, using the key's toString as the attribute name. Every call passes
 * XATTR_NOFOLLOW, so a symbolic link's own attributes are used, not those of its target. Each
 * operation locks on the Local instance, which orders access only among callers that share that
 * same object.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.NotfoundException;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedAttributesMetadataStorage implements MetadataStorage<Local> {
    private static final Logger log = LogManager.getLogger(ExtendedAttributesMetadataStorage.class.getName());

    private static final XAttr xattr = Native.load(XAttr.class);

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        final String type = key.toString();
        this.set(file, type, value);
    }

    /**
     * Copies the value's whole backing array into native memory, whatever the buffer's position or
     * limit, and writes it at position 0 with no create or replace flag, so an existing attribute
     * is overwritten.
     */
    public void set(final Local file, final String type, final ByteBuffer value) throws IOException {
        synchronized(file) {
            final Memory valueBuffer = new Memory(value.array().length);
            valueBuffer.write(0, value.array(), 0, value.array().length);
            final int setxattr = xattr.setxattr(file.getAbsolute(), type,
                    valueBuffer, valueBuffer.size(), 0, XAttr.XATTR_NOFOLLOW);
            // Any setxattr failure, whatever its cause, surfaces as an IOException wrapping a
            // NotfoundException with the file path.
            if(setxattr == -1) {
                throw new IOException(new NotfoundException(file.getAbsolute()));
            }
        }
    }

    @Override
    public ByteBuffer get(final Local file, final MetadataStorage.Key key) throws IOException {
        final String type = key.toString();
        return this.get(file, type);
    }

    public ByteBuffer get(final Local file, final String type) throws IOException {
        synchronized(file) {
            // Reads in two steps: a call with a null buffer and size 0 returns the attribute's
            // length, and then a buffer of that size is filled. A negative result from either
            // call, such as for an absent attribute, gives null rather than an exception.
            final long bufferLength = xattr.getxattr(file.getAbsolute(), type, null, 0, 0, XAttr.XATTR_NOFOLLOW);
            if(bufferLength < 0) {
                return null;
            }
            final Memory valueBuffer = new Memory(bufferLength);
            final long valueLength = xattr.getxattr(file.getAbsolute(), type, valueBuffer, bufferLength, 0, XAttr.XATTR_NOFOLLOW);
            if(valueLength < 0) {
                return null;
            }
            try {
                // The native length is a long; Math.toIntExact rejects values above
                // Integer.MAX_VALUE, which a Java byte array cannot hold, and that rejection is
                // rethrown as IOException.
                return ByteBuffer.wrap(valueBuffer.getByteArray(0L, Math.toIntExact(valueLength)));
            }
            catch(ArithmeticException e) {
                log.warn("Overflow reading extended attributes of {} for key {}", file, type);
                throw new IOException(e);
            }
        }
    }

    @Override
    public void delete(final Local file, final Key key) {
        log.debug("Remove xattr {} for file {}", key, file);
        synchronized(file) {
            xattr.removexattr(file.getAbsolute(), key.toString(), XAttr.XATTR_NOFOLLOW);
        }
    }

    interface XAttr extends Library {
        /*
         * Options
         */
        int XATTR_NOFOLLOW = 0x0001; // Don't follow symbolic links
        int XATTR_CREATE = 0x0002;  // set the value, fail if attr already exists
        int XATTR_REPLACE = 0x0004;  // set the value, fail if attr does not exist
        int XATTR_NOSECURITY = 0x0008;  // Don't enforce any security checks
        int XATTR_NODEFAULT = 0x0010;  // Don't call default_attr() callback
        int XATTR_SHOWCOMPRESSION = 0x0020;  // Show numerical value used for file compression storage

        // Max attribute name length *including* NULL termination character.
        int         XATTR_MAXNAMELEN    = 127;

        String XATTR_FINDERINFO_NAME   = "com.apple.FinderInfo";
        String XATTR_RESOURCEFORK_NAME = "com.apple.ResourceFork";

        // flags: XATTR_NOFOLLOW
        long getxattr(String path, String name, Pointer value, long size, int position, int options);

        // flags: XATTR_NOFOLLOW or'ed with XATTR_CREATE or XATTR_REPLACE
        int setxattr(String path, String name, Pointer value, long size, int position, int options);

        int removexattr(String path, String name, int options);

        long listxattr(String path, Pointer namebuff, long size, int options);
    }
}
