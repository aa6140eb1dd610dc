/*
 * Maps NFS inodes to and from 64-bit file ids by putting the number in a file handle for export
 * index 1.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.ProxyFileidMapper;

import com.google.common.primitives.Longs;

import org.dcache.nfs.vfs.FileHandle;
import org.dcache.nfs.vfs.Inode;

public class NfsInodeMapper extends ProxyFileidMapper<Inode> {
    public NfsInodeMapper(final FileidMapper<Inode> proxy) {
        super(proxy);
    }

    public Inode toInode(long inodeNumber) {
        final FileHandle fh = new FileHandle.FileHandleBuilder()
                .setExportIdx(1)
                .build(Longs.toByteArray(inodeNumber));
        return new Inode(fh);
    }

    public long fromInode(final Inode inode) {
        // Reads back the first eight file id bytes; this throws when there are fewer.
        return Longs.fromByteArray(inode.getFileId());
    }
}
