/*
 * Implements the NFS server's virtual file system on top of the filesystem operations. Each call
 * resolves its inode to a path, delegates to the operations and converts any BackgroundException
 * into an NFS error through the error mapper. Lookup and list refresh the inode mapper's entries,
 * so later getattr calls use the attributes seen there. Every call that adds, removes or moves an
 * entry increments the affected directory generations; those counters drive both listing verifiers
 * and directory timestamps, so clients see a change. Open and close are paired through the NFS
 * state id, which keeps the access modes chosen at open until close releases them.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.iterate.mountainduck.fs.DequeFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemDirectoryGenerations;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import com.google.common.primitives.Longs;
import com.sun.security.auth.module.UnixSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.v4.NfsIdMapping;
import org.dcache.nfs.v4.SimpleIdMap;
import org.dcache.nfs.v4.xdr.nfs4_prot;
import org.dcache.nfs.v4.xdr.nfsace4;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.AclCheckable;
import org.dcache.nfs.vfs.DirectoryEntry;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.FsStat;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;

/**
 * Answers the NFS server's file system calls from the filesystem operations. Inodes are mapped to
 * paths through the file id mapper, attributes are reported from the path attributes, and the
 * directory generation is the verifier of a listing. Failures are mapped to NFS status exceptions.
 */
public class NfsFileSystemDelegate implements NfsVirtualFileSystem {
    private static final Logger log = LogManager.getLogger(NfsFileSystemDelegate.class.getName());

    /**
     * Fixed once per class load and used for any unknown timestamp.
     */
    private static final long STATIC_TIMESTAMP = System.currentTimeMillis();

    /**
     * Cookies 0 to 2 are reserved by NFSv4, so the first entry of a listing gets cookie 3.
     */
    private static final long COOKIE_OFFSET = 3L;

    /**
     * Its protocol decides whether names are reported as case insensitive.
     */
    private final Host bookmark;
    /**
     * Local mount point: readlink and symlink translate between paths under it and paths under
     * workdir.
     */
    private final Local volume;
    private final FilesystemOperations<Inode> operations;
    /**
     * Per-directory counters, used as the listing verifier and as the timestamps of directories.
     */
    private final FilesystemDirectoryGenerations generations;
    /**
     * Remote directory shown as the volume root, so it has no parent over NFS.
     */
    private final Path workdir;
    /**
     * Gives each path a stable inode and numeric file id; its size is reported as the used file
     * count.
     */
    private final NfsInodeMapper fileid;

    /**
     * Files are owned by the user running the server.
     */
    private final UnixSystem user = new UnixSystem();

    /**
     * Access modes of each open state, released on close.
     */
    private final Map<stateid4, EnumSet<FilesystemCallbacks.Mode>> handles = new ConcurrentHashMap<>();

    public NfsFileSystemDelegate(final Host bookmark, final Local volume, final FilesystemOperations<Inode> operations,
                                 final FilesystemDirectoryGenerations generations, final Path workdir, final NfsInodeMapper fileid) {
        this.bookmark = bookmark;
        this.volume = volume;
        this.operations = operations;
        this.generations = generations;
        this.workdir = workdir;
        this.fileid = fileid;
    }

    /**
     * Both share access bits give both modes, and a mode with neither bit opens with an empty set.
     */
    @Override
    public void open(final Inode inode, final int mode, final stateid4 stateid) throws IOException {
        try {
            final Path file = operations.reverse(inode);
            final EnumSet<FilesystemCallbacks.Mode> flags = EnumSet.noneOf(FilesystemCallbacks.Mode.class);
            if((mode & nfs4_prot.OPEN4_SHARE_ACCESS_READ) == nfs4_prot.OPEN4_SHARE_ACCESS_READ) {
                flags.add(FilesystemCallbacks.Mode.read);
            }
            if((mode & nfs4_prot.OPEN4_SHARE_ACCESS_WRITE) == nfs4_prot.OPEN4_SHARE_ACCESS_WRITE) {
                flags.add(FilesystemCallbacks.Mode.write);
            }
            // The buffer is allocated with the current size so existing content is kept.
            operations.open(file, flags, operations.getattr(file).getSize(), Application.notfound);
            // Recorded only after the open succeeded, so a failed open leaves no state behind for
            // close.
            handles.put(stateid, flags);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public void close(final Inode inode, final stateid4 stateid) throws IOException {
        try {
            final Path file = operations.reverse(inode);
            EnumSet<FilesystemCallbacks.Mode> flags = handles.remove(stateid);
            // With no recorded state, for example a close for an unknown state id, both modes are
            // closed as a fallback.
            if(null == flags) {
                log.warn("No open state {} for file {}", stateid, file);
                flags = EnumSet.of(FilesystemCallbacks.Mode.write, FilesystemCallbacks.Mode.read);
            }
            // Closing the writer uploads the written content.
            if(flags.contains(FilesystemCallbacks.Mode.write)) {
                operations.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
            }
            // The read mode is closed after the write mode, whichever modes were recorded.
            if(flags.contains(FilesystemCallbacks.Mode.read)) {
                operations.close(file, FilesystemCallbacks.Mode.read, Application.notfound);
            }
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * Lets the other methods here resolve an inode and get an NFS error instead of a
     * BackgroundException.
     */
    @Override
    public Path reverse(final Inode inode) throws IOException {
        try {
            return operations.reverse(inode);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * Resolves through the inode mapper, not the operations, so an unknown inode raises
     * NotfoundException; a file invalidates its parent directory, a directory itself.
     */
    @Override
    public void invalidate(final Inode inode) throws NotfoundException {
        final Path file = fileid.reverse(inode);
        operations.invalidate(file.isDirectory() ? file : file.getParent());
    }

    /**
     * The reverse call only makes an unknown inode fail with an NFS error; otherwise the requested
     * mode is returned unchanged.
     */
    @Override
    public int access(final Subject subject, final Inode inode, final int mode) throws IOException {
        // Permissions are enforced by the server, so all requested access is granted.
        this.reverse(inode);
        return mode;
    }

    @Override
    public Inode create(final Inode parent, final Stat.Type type, final String name, final Subject subject, final int mode) throws IOException {
        try {
            // Any type other than a regular file, such as a directory or device, fails as
            // unsupported through the error mapper.
            if(type != Stat.Type.REGULAR) {
                throw new UnsupportedException(String.format("Creating %s %s not supported", type, name));
            }
            final Path directory = operations.reverse(parent);
            final Inode inode = operations.touch(new Path(directory, name, EnumSet.of(AbstractPath.Type.file)));
            // Incremented only after the touch succeeded, so a failed create leaves the directory
            // verifier unchanged.
            generations.increment(directory);
            return inode;
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public FsStat getFsStat() throws IOException {
        Quota.Space quota;
        try {
            quota = operations.quota(workdir, FilesystemCallbacks.Flags.online);
        }
        catch(BackgroundException e) {
            // A failed quota query still yields a statistic, built from Quota.unknown.
            log.warn("Ignore failure {}", e.toString());
            quota = Quota.unknown;
        }
        long total;
        try {
            // Total space is used plus available, for example 40 used and 60 available gives 100.
            total = Math.addExact(quota.used, quota.available);
        }
        catch(ArithmeticException e) {
            // The volume never appears full when the sum exceeds the long range
            total = Long.MAX_VALUE;
        }
        // The total file count is Long.MAX_VALUE and the used file count is the number of inodes
        // the mapper holds.
        return new FsStat(total, Long.MAX_VALUE, quota.used, fileid.size());
    }

    /**
     * The root inode is the mapping of workdir, created on first request.
     */
    @Override
    public Inode getRootInode() throws IOException {
        return fileid.getOrCreate(workdir);
    }

    @Override
    public Inode lookup(final Inode parent, final String name) throws IOException {
        try {
            // The name is resolved within the parent directory; a missing name fails through the
            // error mapper.
            final Path file = operations.find(operations.reverse(parent), name);
            // Keep the mapped path with the latest attributes for later getattr calls
            return fileid.updateOrCreate(file);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Inode link(final Inode parent, final Inode link, final String name, final Subject subject) throws IOException {
        // Hard links always fail as unsupported.
        throw new NfsErrorMapper().map(new UnsupportedException(String.format("Hard link %s not supported", name)));
    }

    @Override
    public DirectoryStream list(final Inode inode, final byte[] verifier, final long cookie) throws IOException {
        try {
            final Path directory = operations.reverse(inode);
            final FilesystemListProgressListener listener = operations.list(directory, new DequeFilesystemListProgressListener(bookmark));
            final List<DirectoryEntry> entries = new ArrayList<>();
            // Example: the first child gets cookie 3, the second 4, the third 5.
            long index = COOKIE_OFFSET;
            // Blocks until the listing is complete
            for(Path next; (next = listener.next()) != null; ) {
                // Each child is mapped, or its mapping refreshed, before its stat is built from
                // the current attributes.
                final Inode child = fileid.updateOrCreate(next);
                entries.add(new DirectoryEntry(next.getName(), child, this.toStat(child, next, operations.getattr(next)), index++));
            }
            // Continue after the last entry the client has
            return new DirectoryStream(this.toVerifier(directory), entries).tail(cookie);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * Returns the same value list sends, so a client can compare it with the verifier from an
     * earlier listing.
     */
    @Override
    public byte[] directoryVerifier(final Inode inode) throws IOException {
        return this.toVerifier(this.reverse(inode));
    }

    /**
     * The verifier changes with the directory generation
     */
    private byte[] toVerifier(final Path directory) {
        // The generation counter as eight big-endian bytes.
        return Longs.toByteArray(generations.get(directory));
    }

    @Override
    public Inode mkdir(final Inode parent, final String name, final Subject subject, final int mode) throws IOException {
        try {
            final Path directory = operations.reverse(parent);
            final Inode inode = operations.mkdir(new Path(directory, name, EnumSet.of(AbstractPath.Type.directory)));
            // The parent's generation changes only after the directory was created.
            generations.increment(directory);
            return inode;
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public boolean move(final Inode src, final String oldName, final Inode dest, final String newName) throws IOException {
        try {
            final Path source = operations.reverse(src);
            final Path file = operations.find(source, oldName);
            // The target keeps the source's type, so a directory is moved as a directory.
            final Path target = new Path(operations.reverse(dest), newName, file.getType());
            // Moving an entry onto its own path returns false without calling rename.
            if(new SimplePathPredicate(file).test(target)) {
                return false;
            }
            final Map<Path, Path> renamed = operations.rename(file, target);
            // The generation of the target directory is incremented by the operations
            generations.increment(source);
            // True when rename reported at least one renamed path; an empty map gives false.
            return !renamed.isEmpty();
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Inode parentOf(final Inode inode) throws IOException {
        final Path file = this.reverse(inode);
        // The working directory is the volume root, so asking for its parent fails as not found.
        if(new SimplePathPredicate(workdir).test(file)) {
            throw new NfsErrorMapper().map(new NotfoundException(String.format("No parent for %s", file.getAbsolute())));
        }
        // The parent's inode is created on demand if it was never mapped.
        return fileid.getOrCreate(file.getParent());
    }

    @Override
    public int read(final Inode inode, final byte[] data, final long offset, final int count) throws IOException {
        try {
            // Returns the number of bytes the operations placed in data, read from the given
            // offset.
            return operations.read(operations.reverse(inode), data, offset, count);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public String readlink(final Inode inode) throws IOException {
        final Path file = this.reverse(inode);
        final Path target = file.getSymlinkTarget();
        // A path without a symlink target fails as not found.
        if(null == target) {
            throw new NfsErrorMapper().map(new NotfoundException(String.format("No target for %s", file.getAbsolute())));
        }
        // Targets inside the working directory are given as paths in the mounted volume
        if(target.isChild(workdir)) {
            // Example: volume /Volumes/x, workdir /home/u and target /home/u/docs/a give
            // /Volumes/x/docs/a; with a root workdir the full target path is appended to the
            // volume path.
            return String.format("%s%s", volume.getAbsolute(), StringUtils.removeStart(target.getAbsolute(), workdir.isRoot() ? StringUtils.EMPTY : workdir.getAbsolute()));
        }
        // Targets outside the working directory are returned as absolute remote paths.
        return target.getAbsolute();
    }

    @Override
    public void remove(final Inode parent, final String name) throws IOException {
        try {
            final Path directory = operations.reverse(parent);
            // The name is resolved first, so a missing entry fails before any delete.
            operations.delete(operations.find(directory, name), false);
            // The generation changes only after the delete succeeded.
            generations.increment(directory);
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public Inode symlink(final Inode parent, final String linkName, final String targetName, final Subject subject, final int mode) throws IOException {
        try {
            final Path directory = operations.reverse(parent);
            // The link is typed both as a file and as a symbolic link.
            final Path link = new Path(directory, linkName, EnumSet.of(AbstractPath.Type.file, AbstractPath.Type.symboliclink));
            // The target given by the client is converted to an absolute remote path and always
            // typed as a file.
            link.setSymlinkTarget(new Path(this.toRemote(directory, targetName), EnumSet.of(AbstractPath.Type.file)));
            final Inode inode = operations.symlink(link, link.getSymlinkTarget());
            generations.increment(directory);
            return inode;
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * @return Absolute remote path for a link target given as path in the mounted volume or relative to the link
     */
    private String toRemote(final Path directory, final String target) {
        // The trailing slash stops a sibling such as /Volumes/xy from matching volume /Volumes/x;
        // with workdir /home/u, target /Volumes/x/docs/a becomes /home/u/docs/a.
        if(StringUtils.startsWith(target, String.format("%s/", volume.getAbsolute()))) {
            return PathNormalizer.normalize(String.format("%s%s", workdir.isRoot() ? StringUtils.EMPTY : workdir.getAbsolute(),
                    StringUtils.removeStart(target, volume.getAbsolute())));
        }
        // Other absolute targets are taken as remote paths and only normalized.
        if(StringUtils.startsWith(target, String.valueOf(Path.DELIMITER))) {
            return PathNormalizer.normalize(target);
        }
        // Relative targets are resolved against the link's directory: /home/u and b give
        // /home/u/b, while the root directory and b give /b without a doubled delimiter.
        return PathNormalizer.normalize(String.format("%s%s%s", directory.getAbsolute(), directory.isRoot() ? StringUtils.EMPTY : Path.DELIMITER, target));
    }

    /**
     * The operations take count before offset, the reverse of this method's parameters; UNSTABLE
     * is reported whatever stability level was requested.
     */
    @Override
    public WriteResult write(final Inode inode, final byte[] data, final long offset, final int count, final StabilityLevel stabilityLevel) throws IOException {
        try {
            // Written to the buffer only, uploaded when the file is closed
            return new WriteResult(StabilityLevel.UNSTABLE, operations.write(operations.reverse(inode), data, count, offset));
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * Only logs; the reverse call still makes an unknown inode fail with an NFS error.
     */
    @Override
    public void commit(final Inode inode, final long offset, final int count) throws IOException {
        // Content is uploaded when the file is closed
        log.debug("Commit {} bytes at offset {} for {}", count, offset, this.reverse(inode));
    }

    @Override
    public Stat getattr(final Inode inode) throws IOException {
        try {
            final Path file = operations.reverse(inode);
            return this.toStat(inode, file, operations.getattr(file));
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    /**
     * Directories report their generation as modification time and change counter, so clients
     * reload a listing when it changed.
     */
    private Stat toStat(final Inode inode, final Path file, final PathAttributes attr) {
        final Stat stat = new Stat();
        // The symbolic link check comes first because a link can also carry the file type.
        final int type = file.isSymbolicLink() ? Stat.S_IFLNK : file.isDirectory() ? Stat.S_IFDIR : Stat.S_IFREG;
        // Example: a directory with permission 0600 reports 0700 together with the directory type
        // bits.
        if(Permission.EMPTY.equals(attr.getPermission())) {
            // Default mode when no permissions are known
            stat.setMode(type | (file.isDirectory() ? 0755 : 0644));
        }
        else {
            // Directories always get the user execute bit to stay listable
            stat.setMode(type | attr.getPermission().getMode() | (file.isDirectory() ? 0100 : 0));
        }
        // Link counts are fixed at 2 for directories and 1 otherwise; children are not counted.
        stat.setNlink(file.isDirectory() ? 2 : 1);
        stat.setUid((int) user.getUid());
        stat.setGid((int) user.getGid());
        // An unknown size of -1 is reported as 0
        stat.setSize(-1L == attr.getSize() ? 0L : attr.getSize());
        // The inode number and the NFS file id are the same mapped value.
        final long id = fileid.fromInode(inode);
        stat.setIno(id);
        stat.setFileid(id);
        // A directory's modification time is its generation counter, which changes whenever an
        // entry is added, removed or moved.
        final long mtime = file.isDirectory() ? generations.get(file) : toTimestamp(attr.getModificationDate());
        stat.setMTime(mtime);
        stat.setCTime(mtime);
        stat.setGeneration(mtime);
        // Unknown access and creation times of -1 fall back to the modification time.
        stat.setATime(-1L == attr.getAccessedDate() ? mtime : attr.getAccessedDate());
        stat.setBTime(-1L == attr.getCreationDate() ? mtime : attr.getCreationDate());
        return stat;
    }

    private static long toTimestamp(final long timestamp) {
        // A timestamp of -1 means unknown and is replaced by the same value on every call
        if(-1L == timestamp) {
            return STATIC_TIMESTAMP;
        }
        return timestamp;
    }

    @Override
    public void setattr(final Inode inode, final Stat stat) throws IOException {
        try {
            final Path file = operations.reverse(inode);
            if(stat.isDefined(Stat.StatAttribute.SIZE)) {
                // A defined size is applied first as a truncate to that length.
                operations.truncate(file, stat.getSize());
            }
            if(stat.isDefined(Stat.StatAttribute.MODE)) {
                // Masking with S_PERMS keeps only the permission bits and drops the file type
                // bits.
                operations.setattr(file, new Permission(stat.getMode() & Stat.S_PERMS));
            }
            if(stat.isDefined(Stat.StatAttribute.BTIME) || stat.isDefined(Stat.StatAttribute.MTIME) || stat.isDefined(Stat.StatAttribute.ATIME)) {
                // Creation, modification and access time in this order; undefined ones are left unchanged
                operations.setattr(file,
                        stat.isDefined(Stat.StatAttribute.BTIME) ? stat.getBTime() : null,
                        stat.isDefined(Stat.StatAttribute.MTIME) ? stat.getMTime() : null,
                        stat.isDefined(Stat.StatAttribute.ATIME) ? stat.getATime() : null);
            }
        }
        catch(BackgroundException e) {
            throw new NfsErrorMapper().map(e);
        }
    }

    @Override
    public nfsace4[] getAcl(final Inode inode) throws IOException {
        // No access control entries are ever reported.
        return new nfsace4[0];
    }

    @Override
    public void setAcl(final Inode inode, final nfsace4[] acl) throws IOException {
        // Setting access control lists always fails as unsupported.
        throw new NfsErrorMapper().map(new UnsupportedException("Access control lists not supported"));
    }

    @Override
    public boolean hasIOLayout(final Inode inode) throws IOException {
        return false;
    }

    @Override
    public AclCheckable getAclCheckable() {
        return AclCheckable.UNDEFINED_ALL;
    }

    @Override
    public NfsIdMapping getIdMapper() {
        // A new id mapping is created on every call.
        return new SimpleIdMap();
    }

    @Override
    public boolean getCaseInsensitive() {
        // Case insensitive only when the bookmark's protocol says so.
        return bookmark.getProtocol().getCaseSensitivity() == Protocol.Case.insensitive;
    }

    @Override
    public boolean getCasePreserving() {
        // Names are always reported as kept exactly as given.
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NfsFileSystemDelegate{");
        sb.append("bookmark=").append(bookmark);
        sb.append(", workdir=").append(workdir);
        sb.append(", operations=").append(operations);
        sb.append('}');
        return sb.toString();
    }
}
