/*
 * Wraps another NfsVirtualFileSystem and serializes calls that change or transfer file data. Each
 * such call first resolves an inode through the FileidMapper and synchronizes on the object
 * returned. It then forwards the call unchanged, so calls whose inodes map to the same returned
 * object run one at a time. Lookups, listings, attribute and ACL reads and capability queries go
 * straight to the delegate without locking. A NotfoundException raised while resolving an inode is
 * converted by NfsErrorMapper into the IOException that these NFS methods declare.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileidMapper;

import java.io.IOException;

import javax.security.auth.Subject;

import org.dcache.nfs.v4.NfsIdMapping;
import org.dcache.nfs.v4.xdr.nfsace4;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.AclCheckable;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.FsStat;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;

public class SynchronizedNfsFilesystemDelegate implements NfsVirtualFileSystem {
    /**
     * Receives every call; this class adds only locking and exception translation around it.
     */
    private final NfsVirtualFileSystem delegate;
    /**
     * Supplies the lock objects; its reverse lookup runs before the monitor is entered, so it is
     * called without holding any lock taken by this class.
     */
    private final FileidMapper<Inode> fileid;

    public SynchronizedNfsFilesystemDelegate(NfsVirtualFileSystem delegate, FileidMapper<Inode> fileid) {
        this.delegate = delegate;
        this.fileid = fileid;
    }

    @Override
    public Path reverse(Inode inode) throws IOException {
        // Uses the delegate's own reverse, not the mapper's, and takes no lock.
        return delegate.reverse(inode);
    }

    @Override
    public void invalidate(Inode inode) throws NotfoundException {
        // Unlike the locked methods, a NotfoundException here reaches the caller untranslated.
        delegate.invalidate(inode);
    }

    @Override
    public void open(Inode inode, int access, stateid4 stateid) throws IOException {
        try {
            // Open and close lock on the file's own mapped object, so opening or closing a file
            // cannot overlap a read, write, commit, setattr or setAcl on that same file.
            synchronized(fileid.reverse(inode)) {
                delegate.open(inode, access, stateid);
            }
        }
        catch(NotfoundException e) {
            // A fresh mapper is built per failure and its result is thrown, so callers only ever
            // see an IOException from these methods.
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public void close(Inode inode, stateid4 stateid) throws IOException {
        try {
            synchronized(fileid.reverse(inode)) {
                delegate.close(inode, stateid);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public int access(Subject subject, Inode inode, int mode) throws IOException {
        return delegate.access(subject, inode, mode);
    }

    @Override
    public Inode create(Inode parent, Stat.Type type, String name, Subject subject, int mode) throws IOException {
        try {
            // The lock is on the parent directory because the new entry has no inode yet; two
            // creates in the same directory therefore run one after the other.
            synchronized(fileid.reverse(parent)) {
                return delegate.create(parent, type, name, subject, mode);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public FsStat getFsStat() throws IOException {
        return delegate.getFsStat();
    }

    @Override
    public Inode getRootInode() throws IOException {
        return delegate.getRootInode();
    }

    @Override
    public Inode lookup(Inode parent, String path) throws IOException {
        return delegate.lookup(parent, path);
    }

    @Override
    public Inode link(Inode parent, Inode link, String path, Subject subject) throws IOException {
        try {
            // Only the directory receiving the new link is locked; the inode being linked to is
            // passed through without its own lock.
            synchronized(fileid.reverse(parent)) {
                return delegate.link(parent, link, path, subject);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public DirectoryStream list(Inode inode, byte[] verifier, long cookie) throws IOException {
        return delegate.list(inode, verifier, cookie);
    }

    @Override
    public byte[] directoryVerifier(Inode inode) throws IOException {
        return delegate.directoryVerifier(inode);
    }

    @Override
    public Inode mkdir(Inode parent, String path, Subject subject, int mode) throws IOException {
        try {
            synchronized(fileid.reverse(parent)) {
                return delegate.mkdir(parent, path, subject, mode);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public boolean move(Inode src, String oldName, Inode dest, String newName) throws IOException {
        try {
            // Only the source directory is locked, so a move can run at the same time as a create,
            // mkdir or remove in the destination directory.
            synchronized(fileid.reverse(src)) {
                return delegate.move(src, oldName, dest, newName);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Inode parentOf(Inode inode) throws IOException {
        return delegate.parentOf(inode);
    }

    @Override
    public int read(Inode inode, byte[] data, long offset, int count) throws IOException {
        try {
            // Reads are locked too, so a read never observes a write or commit on the same file
            // halfway through.
            synchronized(fileid.reverse(inode)) {
                return delegate.read(inode, data, offset, count);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public String readlink(Inode inode) throws IOException {
        return delegate.readlink(inode);
    }

    @Override
    public void remove(Inode parent, String path) throws IOException {
        try {
            // Removal locks the directory by the parent inode, serializing it with create, mkdir,
            // link, symlink and moves out of that directory.
            synchronized(fileid.reverse(parent)) {
                delegate.remove(parent, path);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Inode symlink(Inode parent, String linkName, String targetName, Subject subject, int mode) throws IOException {
        try {
            synchronized(fileid.reverse(parent)) {
                // Symlink creation follows the create pattern: parent locked, new inode returned
                // from inside the monitor.
                return delegate.symlink(parent, linkName, targetName, subject, mode);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public VirtualFileSystem.WriteResult write(Inode inode, byte[] data, long offset, int count, VirtualFileSystem.StabilityLevel stablilityLevel) throws IOException {
        try {
            synchronized(fileid.reverse(inode)) {
                // The stability level is forwarded unchanged, so durability is left entirely to
                // the delegate.
                return delegate.write(inode, data, offset, count, stablilityLevel);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public void commit(Inode inode, long offset, int count) throws IOException {
        try {
            synchronized(fileid.reverse(inode)) {
                // Commit holds the same per-file lock as write, so a commit runs only between
                // writes, never during one.
                delegate.commit(inode, offset, count);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Stat getattr(Inode inode) throws IOException {
        // Attribute reads are not locked and may run while a write or setattr on the same file
        // holds its lock.
        return delegate.getattr(inode);
    }

    @Override
    public void setattr(Inode inode, Stat stat) throws IOException {
        try {
            synchronized(fileid.reverse(inode)) {
                delegate.setattr(inode, stat);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public nfsace4[] getAcl(Inode inode) throws IOException {
        return delegate.getAcl(inode);
    }

    @Override
    public void setAcl(Inode inode, nfsace4[] nfsAcl) throws IOException {
        try {
            // ACL changes are locked per file while getAcl above reads without the lock.
            synchronized(fileid.reverse(inode)) {
                delegate.setAcl(inode, nfsAcl);
            }
        }
        catch(NotfoundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public boolean hasIOLayout(Inode inode) throws IOException {
        return delegate.hasIOLayout(inode);
    }

    @Override
    public AclCheckable getAclCheckable() {
        // These configuration getters neither lock nor consult the mapper, so they cannot fail on
        // an unknown inode.
        return delegate.getAclCheckable();
    }

    @Override
    public NfsIdMapping getIdMapper() {
        return delegate.getIdMapper();
    }

    @Override
    public boolean getCaseInsensitive() {
        return delegate.getCaseInsensitive();
    }

    @Override
    public boolean getCasePreserving() {
        return delegate.getCasePreserving();
    }
}
