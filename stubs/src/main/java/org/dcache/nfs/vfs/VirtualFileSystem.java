/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.security.auth.Subject;

import org.dcache.nfs.status.NotSuppException;
import org.dcache.nfs.v4.NfsIdMapping;
import org.dcache.nfs.v4.xdr.nfsace4;

/**
 * The file system the NFS server serves: every NFS operation on files is one call here, naming
 * files by {@link Inode}.
 */
public interface VirtualFileSystem {

    /**
     * How far written data must be on stable storage before a write returns.
     */
    enum StabilityLevel {
        UNSTABLE, DATA_SYNC, FILE_SYNC
    }

    /**
     * Outcome of a write: bytes written and the stability reached.
     */
    class WriteResult {
        private final StabilityLevel stabilityLevel;
        private final int bytesWritten;

        public WriteResult(final StabilityLevel stabilityLevel, final int bytesWritten) {
            this.stabilityLevel = stabilityLevel;
            this.bytesWritten = bytesWritten;
        }

        public int getBytesWritten() {
            return bytesWritten;
        }

        @Override
        public String toString() {
            return "WriteResult{stabilityLevel=" + stabilityLevel + ", bytesWritten=" + bytesWritten + '}';
        }
    }

    /**
     * Whether setting an extended attribute may create it, replace it, or both.
     */
    enum SetXattrMode {
        CREATE, REPLACE, EITHER
    }

    /**
     * @return Access bits of mode granted to subject
     */
    int access(Subject subject, Inode inode, int mode) throws IOException;

    Inode create(Inode parent, Stat.Type type, String name, Subject subject, int mode) throws IOException;

    FsStat getFsStat() throws IOException;

    Inode getRootInode() throws IOException;

    Inode lookup(Inode parent, String name) throws IOException;

    Inode link(Inode parent, Inode link, String name, Subject subject) throws IOException;

    /**
     * @param verifier Verifier of the listing a client continues, see {@link #directoryVerifier(Inode)}
     * @param cookie   Cookie of the last entry the client has, 0 to start
     */
    DirectoryStream list(Inode inode, byte[] verifier, long cookie) throws IOException;

    byte[] directoryVerifier(Inode inode) throws IOException;

    Inode mkdir(Inode parent, String name, Subject subject, int mode) throws IOException;

    /**
     * @return True when the file system changed
     */
    boolean move(Inode src, String oldName, Inode dest, String newName) throws IOException;

    Inode parentOf(Inode inode) throws IOException;

    /**
     * @return Number of bytes read into data, -1 at end of file
     */
    int read(Inode inode, byte[] data, long offset, int count) throws IOException;

    String readlink(Inode inode) throws IOException;

    void remove(Inode parent, String name) throws IOException;

    Inode symlink(Inode parent, String linkName, String targetName, Subject subject, int mode) throws IOException;

    WriteResult write(Inode inode, byte[] data, long offset, int count, StabilityLevel stabilityLevel) throws IOException;

    /**
     * Writes the remaining bytes of data, advancing its position.
     */
    default WriteResult write(final Inode inode, final ByteBuffer data, final long offset, final StabilityLevel stabilityLevel) throws IOException {
        final int count = data.remaining();
        final byte[] bytes = new byte[count];
        data.get(bytes);
        return this.write(inode, bytes, offset, count, stabilityLevel);
    }

    void commit(Inode inode, long offset, int count) throws IOException;

    Stat getattr(Inode inode) throws IOException;

    /**
     * Sets the attributes defined in stat.
     */
    void setattr(Inode inode, Stat stat) throws IOException;

    nfsace4[] getAcl(Inode inode) throws IOException;

    void setAcl(Inode inode, nfsace4[] acl) throws IOException;

    boolean hasIOLayout(Inode inode) throws IOException;

    AclCheckable getAclCheckable();

    NfsIdMapping getIdMapper();

    boolean getCaseInsensitive();

    boolean getCasePreserving();

    /**
     * Extended attributes are not supported unless the file system says otherwise.
     */
    default void setXattr(final Inode inode, final String attr, final byte[] value, final SetXattrMode mode) throws IOException {
        throw new NotSuppException("Extended attributes are not supported");
    }

    default void removeXattr(final Inode inode, final String attr) throws IOException {
        throw new NotSuppException("Extended attributes are not supported");
    }
}
