/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.security.auth.Subject;

import org.dcache.nfs.v4.NfsIdMapping;
import org.dcache.nfs.v4.xdr.nfsace4;

/**
 * Passes every call on to {@link #delegate()}; subclasses override the calls they change.
 */
public abstract class ForwardingFileSystem implements VirtualFileSystem {

    protected abstract VirtualFileSystem delegate();

    @Override
    public int access(final Subject subject, final Inode inode, final int mode) throws IOException {
        return delegate().access(subject, inode, mode);
    }

    @Override
    public Inode create(final Inode parent, final Stat.Type type, final String name, final Subject subject, final int mode) throws IOException {
        return delegate().create(parent, type, name, subject, mode);
    }

    @Override
    public FsStat getFsStat() throws IOException {
        return delegate().getFsStat();
    }

    @Override
    public Inode getRootInode() throws IOException {
        return delegate().getRootInode();
    }

    @Override
    public Inode lookup(final Inode parent, final String name) throws IOException {
        return delegate().lookup(parent, name);
    }

    @Override
    public Inode link(final Inode parent, final Inode link, final String name, final Subject subject) throws IOException {
        return delegate().link(parent, link, name, subject);
    }

    @Override
    public DirectoryStream list(final Inode inode, final byte[] verifier, final long cookie) throws IOException {
        return delegate().list(inode, verifier, cookie);
    }

    @Override
    public byte[] directoryVerifier(final Inode inode) throws IOException {
        return delegate().directoryVerifier(inode);
    }

    @Override
    public Inode mkdir(final Inode parent, final String name, final Subject subject, final int mode) throws IOException {
        return delegate().mkdir(parent, name, subject, mode);
    }

    @Override
    public boolean move(final Inode src, final String oldName, final Inode dest, final String newName) throws IOException {
        return delegate().move(src, oldName, dest, newName);
    }

    @Override
    public Inode parentOf(final Inode inode) throws IOException {
        return delegate().parentOf(inode);
    }

    @Override
    public int read(final Inode inode, final byte[] data, final long offset, final int count) throws IOException {
        return delegate().read(inode, data, offset, count);
    }

    @Override
    public String readlink(final Inode inode) throws IOException {
        return delegate().readlink(inode);
    }

    @Override
    public void remove(final Inode parent, final String name) throws IOException {
        delegate().remove(parent, name);
    }

    @Override
    public Inode symlink(final Inode parent, final String linkName, final String targetName, final Subject subject, final int mode) throws IOException {
        return delegate().symlink(parent, linkName, targetName, subject, mode);
    }

    @Override
    public WriteResult write(final Inode inode, final byte[] data, final long offset, final int count, final StabilityLevel stabilityLevel) throws IOException {
        return delegate().write(inode, data, offset, count, stabilityLevel);
    }

    @Override
    public WriteResult write(final Inode inode, final ByteBuffer data, final long offset, final StabilityLevel stabilityLevel) throws IOException {
        return delegate().write(inode, data, offset, stabilityLevel);
    }

    @Override
    public void commit(final Inode inode, final long offset, final int count) throws IOException {
        delegate().commit(inode, offset, count);
    }

    @Override
    public Stat getattr(final Inode inode) throws IOException {
        return delegate().getattr(inode);
    }

    @Override
    public void setattr(final Inode inode, final Stat stat) throws IOException {
        delegate().setattr(inode, stat);
    }

    @Override
    public nfsace4[] getAcl(final Inode inode) throws IOException {
        return delegate().getAcl(inode);
    }

    @Override
    public void setAcl(final Inode inode, final nfsace4[] acl) throws IOException {
        delegate().setAcl(inode, acl);
    }

    @Override
    public boolean hasIOLayout(final Inode inode) throws IOException {
        return delegate().hasIOLayout(inode);
    }

    @Override
    public AclCheckable getAclCheckable() {
        return delegate().getAclCheckable();
    }

    @Override
    public NfsIdMapping getIdMapper() {
        return delegate().getIdMapper();
    }

    @Override
    public boolean getCaseInsensitive() {
        return delegate().getCaseInsensitive();
    }

    @Override
    public boolean getCasePreserving() {
        return delegate().getCasePreserving();
    }

    @Override
    public void setXattr(final Inode inode, final String attr, final byte[] value, final SetXattrMode mode) throws IOException {
        delegate().setXattr(inode, attr, value, mode);
    }

    @Override
    public void removeXattr(final Inode inode, final String attr) throws IOException {
        delegate().removeXattr(inode, attr);
    }
}
