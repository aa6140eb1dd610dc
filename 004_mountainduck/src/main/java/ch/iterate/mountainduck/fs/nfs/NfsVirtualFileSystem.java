/*
 * Adds calls to the NFS virtual file system for opening and closing an inode under an NFSv4 state
 * id, mapping an inode back to its Path, and dropping state kept for an inode.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

import java.io.IOException;

import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.VirtualFileSystem;

public interface NfsVirtualFileSystem extends VirtualFileSystem {

    void open(final Inode inode, final int mode, final stateid4 stateid) throws IOException;
    void close(final Inode inode, final stateid4 stateid) throws IOException;

    Path reverse(final Inode inode) throws IOException;

    void invalidate(final Inode inode) throws NotfoundException;

    /**
     * An argument-free close that does nothing unless an implementation overrides it.
     */
    default void close() {}

}
