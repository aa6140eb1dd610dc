/*
 * Wraps an NFS file system and caches the attributes returned by getattr, keyed by each inode's
 * file id. A read is served from a bounded, time-limited cache and goes to the wrapped file system
 * only on a miss. Calls that change content, names or attributes first pass to the wrapped system,
 * then drop the cached entries of the inodes they touch, usually the target and its parent
 * directory. Calls not overridden here reach the wrapped system through delegate().
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.dcache.nfs.util.Opaque;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.DirectoryEntry;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.ForwardingFileSystem;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;

public class NfsMetadataCache extends ForwardingFileSystem implements NfsVirtualFileSystem {

    private final NfsVirtualFileSystem delegate;
    /**
     * Keyed by the file id bytes wrapped in Opaque rather than by the Inode object, so different
     * Inode instances for the same file share one entry.
     */
    private final Cache<Opaque, Stat> stat;

    public NfsMetadataCache(final NfsVirtualFileSystem delegate, int maxSize, int expiryms) {
        this.delegate = delegate;

        // An entry expires expiryms after it is stored, whether or not it is read, and at most
        // maxSize entries are kept. Soft values let the garbage collector drop entries under
        // memory pressure, so a miss can happen at any time and is always handled by reloading.
        this.stat = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expiryms, TimeUnit.MILLISECONDS)
                .softValues()
                .build();
    }

    @Override
    protected VirtualFileSystem delegate() {
        return delegate;
    }

    /**
     * Must build the key exactly as statFromCacheOrLoad does, or the entry would not be found and
     * stale attributes would stay.
     */
    private void invalidateStatCache(final Inode inode) {
        stat.invalidate(new Opaque(inode.getFileId()));
    }

    private Stat statFromCacheOrLoad(final Inode inode) throws IOException {
        try {
            // Guava runs the loader only on a miss and stores its result; a load that throws
            // stores nothing, so the next call tries again.
            return stat.get(new Opaque(inode.getFileId()),
                    () -> delegate.getattr(inode)
            );
        } catch (final ExecutionException e) {
            // The loader's exception arrives wrapped: an IOException from getattr is rethrown as
            // it is, and any other cause is wrapped in a new IOException.
            final Throwable t = e.getCause();
            Throwables.throwIfInstanceOf(t, IOException.class);
            throw new IOException(e.getMessage(), t);
        }
    }

    @Override
    public Stat getattr(final Inode inode) throws IOException {
        return statFromCacheOrLoad(inode);
    }

    @Override
    public void commit(final Inode inode, long offset, int count) throws IOException {
        // Committing can change size or times on the server, so the entry is dropped; here the
        // drop comes before the call, not after.
        invalidateStatCache(inode);
        delegate.commit(inode, offset, count);
    }

    @Override
    public Inode symlink(final Inode parent, final String path, final String link, final Subject subject, final int mode) throws IOException {
        final Inode inode = delegate.symlink(parent, path, link, subject, mode);
        // Adding a name changes the parent directory's attributes, so the parent's entry is
        // dropped.
        invalidateStatCache(parent);
        return inode;
    }

    @Override
    public void remove(final Inode parent, final String path) throws IOException {
        // The child is resolved before removal because its name no longer resolves afterwards; its
        // entry is then dropped along with the parent's.
        final Inode inode = lookup(parent, path);
        delegate.remove(parent, path);
        invalidateStatCache(parent);
        invalidateStatCache(inode);
    }

    @Override
    public boolean move(final Inode src, final String oldName, final Inode dest, final String newName) throws IOException {
        final boolean changed = delegate.move(src, oldName, dest, newName);
        // Only a move reported as a change drops entries, and only the two directories lose
        // theirs; the moved inode's own entry stays.
        if(changed) {
            invalidateStatCache(src);
            invalidateStatCache(dest);
        }
        return changed;
    }

    @Override
    public void open(final Inode inode, final int mode, final stateid4 stateid) throws IOException {
        // Open, close and reverse neither read nor change attributes here, so they pass straight
        // through without touching the cache.
        delegate.open(inode, mode, stateid);
    }

    @Override
    public void close(final Inode inode, final stateid4 stateid) throws IOException {
        delegate.close(inode, stateid);
    }

    @Override
    public Path reverse(final Inode inode) throws IOException {
        return delegate.reverse(inode);
    }

    @Override
    public void invalidate(final Inode inode) throws NotfoundException {
        // Drops both the wrapped system's state and the cached attributes, so the next getattr
        // reloads from the delegate.
        delegate.invalidate(inode);
        invalidateStatCache(inode);
    }

    @Override
    public Inode create(final Inode parent, final Stat.Type type, final String path, final Subject subject, final int mode) throws IOException {
        final Inode inode = delegate.create(parent, type, path, subject, mode);
        invalidateStatCache(parent);
        return inode;
    }

    @Override
    public void setattr(final Inode inode, final Stat stat) throws IOException {
        delegate.setattr(inode, stat);
        invalidateStatCache(inode);
    }

    @Override
    public Inode mkdir(final Inode parent, final String path, final Subject subject, final int mode) throws IOException {
        final Inode inode = delegate.mkdir(parent, path, subject, mode);
        invalidateStatCache(parent);
        return inode;
    }

    @Override
    public Inode link(final Inode parent, final Inode link, final String path, final Subject subject) throws IOException {
        final Inode inode = delegate.link(parent, link, path, subject);
        // A hard link adds a name to an existing inode, so the linked inode's entry is dropped as
        // well as the parent's.
        invalidateStatCache(parent);
        invalidateStatCache(inode);
        return inode;
    }

    @Override
    public WriteResult write(final Inode inode, final byte[] data, final long offset, final int count, final StabilityLevel stabilityLevel) throws IOException {
        final WriteResult write = delegate.write(inode, data, offset, count, stabilityLevel);
        // Writes change size and times, so the entry is dropped once the write returns.
        invalidateStatCache(inode);
        return write;
    }

    @Override
    public WriteResult write(final Inode inode, final ByteBuffer data, final long offset, final StabilityLevel stabilityLevel) throws IOException {
        final WriteResult write = delegate.write(inode, data, offset, stabilityLevel);
        invalidateStatCache(inode);
        return write;
    }

    @Override
    public DirectoryStream list(final Inode inode, final byte[] verifier, final long cookie) throws IOException {
        final DirectoryStream entries = delegate.list(inode, verifier, cookie);
        // The stream is walked here before it is returned, dropping the entry of each listed child
        // and of the directory itself, so the next getattr on any of them reloads.
        for(final DirectoryEntry entry : entries) {
            invalidateStatCache(entry.getInode());
        }
        invalidateStatCache(inode);
        return entries;
    }

    @Override
    public void removeXattr(final Inode inode, final String attr) throws IOException {
        delegate.removeXattr(inode, attr);
        // Extended attribute changes can alter the inode's attributes, so its entry is dropped
        // afterwards.
        invalidateStatCache(inode);
    }

    @Override
    public void setXattr(final Inode inode, final String attr, final byte[] value, final SetXattrMode mode) throws IOException {
        delegate.setXattr(inode, attr, value, mode);
        invalidateStatCache(inode);
    }

}
