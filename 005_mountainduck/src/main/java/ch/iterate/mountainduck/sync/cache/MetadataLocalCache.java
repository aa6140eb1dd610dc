/*
 * Keeps per-file metadata for a mirror of a remote tree inside a local cache directory, under a
 * subdirectory named by the cache version number. Remote paths map to cache files by prefixing the
 * versioned root (toInternal), memoized in the LRU loader behind toLocal; toRemote strips that
 * prefix again and resolves each level through the file id mapper. Attributes are merged from
 * stored remote metadata, locally set permissions and dates, and for non-placeholders the cache
 * file's own size and date. getState reports closed until open has set workdir.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalAttributes;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.local.features.Trash;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.DequeFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.ProxyLocalCacheMetadataService;
import ch.iterate.mountainduck.sync.queue.MetadataLockQueueCallback;

import com.dd.plist.NSDictionary;

import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MetadataLocalCache<Inode> implements LocalCache<Inode> {
    private static final Logger log = LogManager.getLogger(MetadataLocalCache.class.getName());

    /**
     * Used only to discard a cache directory whose stored version does not match.
     */
    private final Trash trash = LocalTrashFactory.get();

    /**
     * Part of every loader key built here, so keys carry the remote protocol's case rule.
     */
    private final Protocol.Case sensitivity;

    /**
     * Unversioned base directory: the version record is read from and written to it, while cached
     * files live under directoryWithVersion.
     */
    private final Local directory;

    private final FileidMapper<Inode> fileid;
    private final MetadataService<Local> metadata;

    /**
     * Memoizes path-to-cache-file lookups through loadLocal, bounded by the
     * fs.sync.metadata.cache.size preference; entries must be evicted on delete and rename or
     * later lookups return stale files.
     */
    protected final LRUCache<FilesystemCacheReference, Local> loader
            = LRUCache.usingLoader(this::loadLocal, PreferencesFactory.get().getLong("fs.sync.metadata.cache.size"));

    /**
     * Sentinel compared by identity in toLocal, which turns it into null.
     */
    protected static final Local EMPTY_CACHE_LOCAL = new Local("");

    protected Local directoryWithVersion;
    /**
     * Same location as directoryWithVersion, as a directory Path with forward slashes.
     */
    protected Path rootWithVersion;
    protected Path workdir;
    protected Local volume;

    /**
     * metadata must be assigned before toVersionedDirectory runs, because that method reads the
     * stored version through it.
     */
    public MetadataLocalCache(final Host bookmark, final Local directory, final MetadataService<Local> metadata, final FileidMapper<Inode> fileid) {
        this.sensitivity = bookmark.getProtocol().getCaseSensitivity();
        this.directory = directory;
        this.metadata = metadata;
        this.fileid = fileid;
        this.directoryWithVersion = this.toVersionedDirectory(directory);
        // Backslashes become "/" so the prefix matches the "/"-delimited absolute paths compared
        // in toRemote and toInternal.
        this.rootWithVersion = new Path(StringUtils.replace(directoryWithVersion.getAbsolute(), "\\", "/"), EnumSet.of(Path.Type.directory));
    }

    /**
     * A directory with no version record counts as cleartext version 1. On any mismatch with
     * version() the whole base directory is trashed, and a failure to trash is only logged. In
     * every case the result is the child named by the current version number, e.g. version 2 gives
     * <directory>/2.
     */
    protected Local toVersionedDirectory(final Local directory) {
        if(directory.exists()) {
            final NSDictionary dict = metadata.read(directory, MetadataStorage.Key.version);
            final Version version;
            if(null == dict) {
                version = new Version(Type.cleartext, 1);
            }
            else {
                version = new Version(Type.valueOf(dict.objectForKey("Type").toString()),
                        Integer.parseInt(dict.objectForKey("Version").toString()));
            }
            if(!this.version().equals(version)) {
                log.warn("Incompatible cache version {} in {}", dict, directory);
                try {
                    trash.trash(directory);
                }
                catch(AccessDeniedException e) {
                    log.warn("Failure trashing cache directory {}. {}", directory, e);
                }
            }
        }
        return LocalFactory.get(directory, String.valueOf(this.version().version));
    }

    @Override
    public Local getDirectory() {
        return directoryWithVersion;
    }

    public Path getWorkdir() {
        return workdir;
    }

    @Override
    public LocalCache<Inode> open(final Path workdir, final Local volume) throws BackgroundException {
        log.debug("Open cache from {}", directoryWithVersion);
        this.workdir = workdir;
        this.volume = volume;
        // Create missing directory placeholders
        this.create(workdir, directoryWithVersion);
        // Save version
        final NSDictionary version = new NSDictionary();
        version.put("Type", this.version().type.name());
        version.put("Version", String.valueOf(this.version().version));
        // Written to the unversioned directory, where the next constructor call reads it back in
        // toVersionedDirectory.
        metadata.write(directory, MetadataStorage.Key.version, version);
        // Type and attributes of workdir are then refreshed from what the cache holds.
        final Local local = this.toLocal(workdir);
        workdir.setType(this.type(local));
        workdir.setAttributes(this.getattr(local));
        return this;
    }

    protected void create(final Path workdir, final Local directory) throws BackgroundException {
        // The versioned directory sits inside its parent, so that parent is created first.
        if(!directory.getParent().exists()) {
            new DefaultLocalDirectoryFeature().mkdir(directory.getParent());
        }
        Path p = workdir;
        final List<Path> intermediates = new ArrayList<>();
        intermediates.add(0, p);
        // toRemote(rootWithVersion) yields "/", so this climbs from workdir through every
        // ancestor; inserting at index 0 orders the list from the top down, so parents get
        // placeholders before their children.
        while(p.isChild(this.toRemote(rootWithVersion))) {
            p = p.getParent();
            intermediates.add(0, p);
        }
        for(Path d : intermediates) {
            final Local local = this.toLocal(d);
            // Only missing entries get a placeholder, carrying the remote path's own attributes;
            // existing cache entries are left untouched.
            if(!local.exists(new LinkOption[0])) {
                log.debug("Create missing directory {} in cache with attributes {}", local, d.attributes());
                this.placeholder(d, d.attributes());
            }
        }
    }

    @Override
    public abstract void close() throws BackgroundException;

    public State getState() {
        // workdir is set only by open.
        return null == workdir ? State.closed : State.open;
    }

    @Override
    public Local toLocal(Path file) {
        // Keys combine the path with the case rule; a miss runs loadLocal and stores the result.
        final Local loaded = loader.get(new FilesystemCacheReference(file, sensitivity));
        if(loaded == EMPTY_CACHE_LOCAL) {
            return null;
        }
        return loaded;
    }

    protected Local loadLocal(FilesystemCacheReference file) {
        // Cache file location is the absolute form of the internal path.
        return LocalFactory.get(this.toInternal(file.getFile()).getAbsolute());
    }

    /**
     * Inverse of toInternal. Paths outside the versioned root come back unchanged, and the root
     * itself becomes "/" typed as directory and volume. Otherwise the parent is mapped recursively
     * first. Example with root /c/2: /c/2/a/b maps /c/2/a, which maps /c/2 to "/", giving /a and
     * then /a/b.
     */
    public Path toRemote(final Path file) throws NotfoundException {
        final String path = file.getAbsolute();
        final String stripped = StringUtils.removeStart(path, rootWithVersion.getAbsolute());
        if(path.equals(stripped)) {
            return file;
        }
        if(StringUtils.isBlank(stripped)) {
            return new Path(String.valueOf(Path.DELIMITER), EnumSet.of(Path.Type.directory, Path.Type.volume));
        }
        // Round trip through getOrCreate and reverse so the returned path carries the mapper's
        // stored identity.
        final Path remote = fileid.reverse(fileid.getOrCreate(new Path(this.toRemote(file.getParent()), file.getName(), file.getType())));
        if(remote.isSymbolicLink() && null != file.getSymlinkTarget()) {
            remote.setSymlinkTarget(this.toRemote(file.getSymlinkTarget().withAttributes(file.getSymlinkTarget().attributes())));
        }
        // Type and attributes are re-read from the cache, which maps the remote path back through
        // toLocal.
        remote.setType(this.type(remote));
        return remote.withAttributes(this.getattr(remote));
    }

    /**
     * Example with root /c/2: /a/b gets parent /c/2/a and name b, so /c/2/a/b. Paths already at or
     * under the root are returned as they are, which makes repeated calls harmless.
     */
    public Path toInternal(final Path file) {
        if(file.isRoot()) {
            return rootWithVersion;
        }
        if(file.equals(rootWithVersion)) {
            // Same
            return file;
        }
        if(file.isChild(rootWithVersion)) {
            return file;
        }
        final Path parent = new Path(rootWithVersion.getAbsolute() + file.getParent().getAbsolute(), EnumSet.of(Path.Type.directory));
        final Path internal = new Path(parent, file.getName(), file.getType());
        if(internal.isSymbolicLink()) {
            // Symlink targets are mapped the same way so they point inside the cache.
            internal.setSymlinkTarget(this.toInternal(file.getSymlinkTarget()));
        }
        return internal;
    }

    @Override
    public void invalidate(final Path file) {
        log.debug("Set placeholder flag for directory {}", file);
        loader.remove(new FilesystemCacheReference(file, sensitivity));
    }

    @Override
    public EnumSet<Path.Type> type(final Path file) {
        return file.getType();
    }

    public EnumSet<Path.Type> type(final Local local) {
        return local.getType();
    }

    @Override
    public PathAttributes getattr(final Path file) {
        return this.getattr(file, FilesystemCallbacks.Flags.offline);
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) {
        // flags are ignored; attributes always come from the cache file.
        return this.getattr(this.toLocal(file));
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        final Local local = this.toLocal(file);
        if(ctime != null) {
            log.debug("Set creation date {} for {} saved in cache as {}", ctime, file, local);
            metadata.write(local, MetadataStorage.Key.creationdate, MetadataStorage.Key.creationdate.toDictionary(ctime));
        }
        if(mtime != null) {
            log.debug("Set modification date {} for {} saved in cache as {}", mtime, file, local);
            metadata.write(local, MetadataStorage.Key.modificationdate, MetadataStorage.Key.modificationdate.toDictionary(mtime));
        }
        return true;
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        final Local local = this.toLocal(file);
        log.debug("Set permission {} for {} saved in cache as {}", permission, file, local);
        metadata.write(local, MetadataStorage.Key.permission, MetadataStorage.Key.permission.toDictionary(permission));
        return true;
    }

    /**
     * Starts from the stored remote attributes, or a fresh DefaultPathAttributes when the service
     * returns the EMPTY sentinel, so the shared sentinel is never modified. Locally stored
     * permission and dates then override the remote values.
     */
    public PathAttributes getattr(final Local local) {
        final PathAttributes remote = metadata.getMetadata(local);
        final PathAttributes attr;
        if(PathAttributes.EMPTY == remote) {
            attr = new DefaultPathAttributes();
        }
        else {
            attr = remote;
        }
        final NSDictionary permissionDict = metadata.read(local, MetadataStorage.Key.permission);
        if(null != permissionDict) {
            attr.setPermission(MetadataStorage.Key.permission.toPermission(permissionDict));
        }
        final NSDictionary modificationdateDict = metadata.read(local, MetadataStorage.Key.modificationdate);
        if(null != modificationdateDict) {
            attr.setModificationDate(MetadataStorage.Key.modificationdate.toTimestamp(modificationdateDict));
        }
        final NSDictionary creationdateDict = metadata.read(local, MetadataStorage.Key.creationdate);
        if(null != creationdateDict) {
            attr.setCreationDate(MetadataStorage.Key.creationdate.toTimestamp(creationdateDict));
        }
        // Without a placeholder record the cache file holds real content, so its size counts for
        // files, and its date fills in only when no date was stored (-1).
        if(null == metadata.read(local, MetadataStorage.Key.placeholder)) {
            // Size and modification dates are changed locally for placeholders
            log.debug("Set attributes from cache for {}", local);
            final LocalAttributes l = local.attributes();
            if(this.type(local).contains(Path.Type.file)) {
                // Write file sizes
                attr.setSize(l.getSize());
            }
            if(-1 == attr.getModificationDate() && local.exists()) {
                // Write modification date
                attr.setModificationDate(l.getModificationDate());
            }
        }
        return attr;
    }

    @Override
    public void setattr(final Path file, final Local local, final PathAttributes attributes, final boolean deletelocalonly) {
        this.settype(file, local);
        log.debug("Set remote metadata {} for {} saved in cache as {}", attributes, file, local);
        metadata.write(local, MetadataStorage.Key.metadata, (NSDictionary) attributes.serialize(SerializerFactory.get()));
        // With deletelocalonly, each locally stored date or permission is dropped once the remote
        // supplies a value for it, so getattr falls back to the remote value.
        if(deletelocalonly) {
            if(-1 != attributes.getCreationDate()) {
                // Only if timestamp was supported with file system
                if(metadata.read(local, MetadataStorage.Key.creationdate) != null) {
                    log.warn("Reset creation date {} for {}",
                            MetadataStorage.Key.creationdate.toTimestamp(metadata.read(local, MetadataStorage.Key.creationdate)), file);
                    metadata.delete(local, MetadataStorage.Key.creationdate);
                }
            }
            if(-1 != attributes.getModificationDate()) {
                // Only if timestamp was supported with file system
                if(metadata.read(local, MetadataStorage.Key.modificationdate) != null) {
                    log.warn("Reset modification date {} for {}",
                            MetadataStorage.Key.modificationdate.toTimestamp(metadata.read(local, MetadataStorage.Key.modificationdate)), file);
                    metadata.delete(local, MetadataStorage.Key.modificationdate);
                }
            }
            if(!Permission.EMPTY.equals(attributes.getPermission())) {
                // Only if permissions where supported with file system
                if(metadata.read(local, MetadataStorage.Key.permission) != null) {
                    log.warn("Reset permission mask {} for {}",
                            MetadataStorage.Key.permission.toPermission(metadata.read(local, MetadataStorage.Key.permission)), file);
                    metadata.delete(local, MetadataStorage.Key.permission);
                }
            }
        }
        metadata.write(local, MetadataStorage.Key.timestamp, MetadataStorage.Key.timestamp.toDictionary());
    }

    @Override
    public void settype(final Path file, final Local local) {
        metadata.write(local, MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(file.getType()));
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        return this.purge(file, true);
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        // Same as delete but with retain set to false.
        return this.purge(file, false);
    }

    /**
     * Pending metadata writes are flushed before and after the purge. Non-symlink directories are
     * listed and each entry purged depth-first. The result holds every purged path, descendants
     * included, plus file itself.
     */
    private Set<Path> purge(final Path file, final boolean retain) throws BackgroundException {
        final Set<Path> purged = new HashSet<>();
        // Resolved before the loader entry for file is evicted below.
        final Local local = this.toLocal(file);
        metadata.flush();
        metadata.purge(local, retain);
        metadata.flush();
        if(file.isDirectory() && !file.isSymbolicLink()) {
            // Recursive
            final FilesystemListProgressListener listener = this.list(file, new DequeFilesystemListProgressListener(new Host(new LocalProtocol())));
            Path next;
            while((next = listener.next()) != null) {
                purged.addAll(this.purge(next, retain));
            }
        }
        // Eviction comes after the recursion, so the children's lookups happen while the
        // directory's own entry still exists.
        loader.remove(new FilesystemCacheReference(file, sensitivity));
        fileid.remove(file);
        purged.add(file);
        return purged;
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        metadata.flush();
        metadata.purge(this.toLocal(target), false);
        // Invalidate cache for renamed folders
        loader.remove(new FilesystemCacheReference(file, sensitivity));
        if(file.isDirectory()) {
            for(FilesystemCacheReference f : loader.asMap().keySet()) {
                if(f.isChild(file)) {
                    loader.remove(f);
                }
                if(f.isChild(target)) {
                    loader.remove(f);
                }
            }
        }
        return Collections.singletonMap(file, target);
    }

    @Override
    public boolean contains(final Path file, final FilesystemCallbacks.Mode flags) {
        // Always false, whatever the path or mode.
        return false;
    }

    @Override
    public MarkerBuffer buffer(final Path file) {
        return new NullBuffer();
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) {
        // Records a last access timestamp for the cache file; the flags, size and application are
        // ignored.
        metadata.write(this.toLocal(file), MetadataStorage.Key.lastaccess, MetadataStorage.Key.lastaccess.toDictionary());
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        metadata.write(this.toLocal(file), MetadataStorage.Key.lastaccess, MetadataStorage.Key.lastaccess.toDictionary());
        return null;
    }

    @Override
    public String lock(final Path file) {
        return null;
    }

    @Override
    public void unlock(final Path file) {
    }

    @Override
    public String getLock(final Path file) {
        // Lock state is read through a callback over this cache's metadata service.
        return new MetadataLockQueueCallback(new ProxyLocalCacheMetadataService(metadata, this)).getLock(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MetadataLocalCache{");
        sb.append("directory=").append(directoryWithVersion);
        sb.append(", root=").append(rootWithVersion);
        sb.append('}');
        return sb.toString();
    }
}
