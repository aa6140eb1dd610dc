/*
 * Keeps the cached view of remote files in step with the File Provider. Each path is mapped to an
 * item identifier through the fileid mapper, attributes and flags are kept in the metadata
 * service, and changes are queued on the working set so they can be reported to the system. Writes
 * such as placeholder, setattr, delete and rename first update the mapping or metadata and then
 * queue an added, changed or deleted change for the identifier. Reads such as getattr, find and
 * list turn identifiers back into paths and then into local files through the mount resolver.
 * Directory listings come from the working set's record of children for each container identifier,
 * which invalidate fills in for items under the working directory.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalNotfoundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.text.DefaultLexicographicOrderComparator;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService.Status;
import ch.iterate.mountainduck.fs.FileStatusService.SyncState;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage.Key;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;

/**
 * All fields are final and supplied by the caller, so any ordering or concurrency behaviour comes
 * from the mapper, the metadata store and the working set rather than from this class.
 */
public class FileProviderChangeCallback implements CacheCallbacks {
    private static final Logger log = LogManager.getLogger(FileProviderChangeCallback.class.getName());

    private final FileProviderManagerInitializer provider;
    private final FileidMapper<String> fileid;
    private final MetadataService<String> metadata;
    private final MountResolver mount;
    private final FileProviderWorkingSet workingset;
    private final FilesystemOperations<?> operations;

    public FileProviderChangeCallback(final FileProviderManagerInitializer provider,
                                      final FileidMapper<String> fileid,
                                      final MetadataService<String> metadata,
                                      final MountResolver mount,
                                      final FileProviderWorkingSet workingset,
                                      final FilesystemOperations<?> operations) {
        this.provider = provider;
        this.fileid = fileid;
        this.metadata = metadata;
        this.mount = mount;
        this.workingset = workingset;
        this.operations = operations;
    }

    @Override
    public void invalidate(final Path file, final ReloadService.Change change) {
        log.debug("Add {} to pending working set for change {}", file, change);
        try {
            final String itemIdentifier = fileid.get(file);
            if(file.isChild(operations.getWorkdir())) {
                // Set pending state to include `file` in enumeration for working set
                final String containerItemIdentifier = fileid.get(file.getParent());
                log.debug("Flag {} for {} in working set", itemIdentifier, change);
                workingset.write(containerItemIdentifier, itemIdentifier, change);
            }
            // Add to queue for change notification on the working set
            workingset.queue(itemIdentifier, change);
        }
        catch(NotfoundException e) {
            // Ignore files without item identifier
            log.warn("Ignore {} for {} without item identifier", change, file);
        }
    }

    /**
     * Marks the parent as changed before removing anything, so that enumerating the container
     * reflects the deletion. The timestamp is not used here. Returns the file together with every
     * descendant that the working set knew as a child.
     */
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // Update pending state of parent
        this.invalidate(file.getParent(), ReloadService.Change.changed);
        // Remove children from cache
        return this._delete(file);
    }

    /**
     * Works depth first. list(file) needs the file's identifier, so the file's own mapping is
     * removed only after its children have been handled. Entries whose path is not a child of file
     * are logged and not recursed into, which keeps a mis-mapped entry from removing an unrelated
     * tree.
     */
    private Set<Path> _delete(final Path file) throws BackgroundException {
        log.debug("Delete {}", file);
        final Set<Path> deleted = new HashSet<>();
        for(TransferItem item : this.list(file)) {
            if(!item.remote.isChild(file)) {
                log.error("Invalid child {} for parent {}", item.remote, file);
                continue;
            }
            deleted.addAll(this._delete(item.remote));
        }
        deleted.add(file);
        log.debug("Delete cached contents for {}", file);
        final String itemIdentifier = fileid.remove(file);
        // Each removed identifier is queued as deleted, children before their parent.
        workingset.queue(itemIdentifier, ReloadService.Change.deleted);
        return deleted;
    }

    /**
     * Creates an identifier or reuses an existing one and writes an empty placeholder entry, which
     * materialize removes once content is in place. It then stores the serialized attributes,
     * resets the sync status to unknown and queues the item as added. Always returns true.
     */
    public boolean placeholder(final Path file, final PathAttributes attr) throws NotfoundException {
        final String itemIdentifier = fileid.updateOrCreate(file);
        log.debug("New file {} with item identifier {}", file, itemIdentifier);
        metadata.write(itemIdentifier, Key.placeholder, new NSDictionary());
        metadata.write(itemIdentifier, Key.metadata, (NSDictionary) attr.serialize(SerializerFactory.get()));
        operations.reset(file, new Status(SyncState.unknown));
        // Add to queue for change notification on the working set
        workingset.queue(itemIdentifier, ReloadService.Change.added);
        return true;
    }

    /**
     * Order matters here. The identifier is looked up first, so an unmapped file fails before
     * anything is moved. Metadata is flushed before the temporary file is renamed into the cache.
     * The placeholder entry is dropped and the status set to synced only after the rename, so if
     * rename throws the item stays a placeholder.
     */
    public void materialize(final Path file, final Local temporary, final Local destination) throws AccessDeniedException, NotfoundException {
        log.debug("Move downloaded file {} from temporary location {} to cache", file, temporary);
        final String itemIdentifier = fileid.get(file);
        // Flush metadata storage
        metadata.flush();
        temporary.rename(destination);
        metadata.delete(itemIdentifier, Key.placeholder);
        operations.reset(file, new Status(SyncState.synced));
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean deletelocalonly) throws NotfoundException {
        final String itemIdentifier = fileid.get(file.withAttributes(attributes));
        log.debug("Write metadata for file {} with item identifier {}", file, itemIdentifier);
        if(deletelocalonly) {
            if(-1 != attributes.getCreationDate()) {
                if(null != metadata.read(itemIdentifier, Key.creationdate)) {
                    log.warn("Reset creation date {} for {}",
                        Key.creationdate.toTimestamp(metadata.read(itemIdentifier, Key.creationdate)), file);
                    metadata.delete(itemIdentifier, Key.creationdate);
                }
            }
            if(-1 != attributes.getModificationDate()) {
                if(null != metadata.read(itemIdentifier, Key.modificationdate)) {
                    log.warn("Reset modification date {} for {}",
                        Key.modificationdate.toTimestamp(metadata.read(itemIdentifier, Key.modificationdate)), file);
                    metadata.delete(itemIdentifier, Key.modificationdate);
                }
            }
            if(!Permission.EMPTY.equals(attributes.getPermission())) {
                if(null != metadata.read(itemIdentifier, Key.permission)) {
                    log.warn("Reset permission mask {} for {}",
                        Key.permission.toPermission(metadata.read(itemIdentifier, Key.permission)), file);
                    metadata.delete(itemIdentifier, Key.permission);
                }
            }
        }
        NSDictionary current = metadata.read(itemIdentifier, Key.metadata);
        // Null metadata means nothing was ever stored for this identifier, so it is written
        // unconditionally. Otherwise the stored dictionary is deserialized and compared with the
        // new attributes through changed.
        if(null == current || changed(operations, file, new PathAttributesDictionary().deserialize(current), attributes)) {
            metadata.write(itemIdentifier, Key.type, Key.type.toDictionary(file.getType()));
            metadata.write(itemIdentifier, Key.metadata, (NSDictionary) attributes.serialize(SerializerFactory.get()));
            metadata.write(itemIdentifier, Key.timestamp, Key.timestamp.toDictionary());
            workingset.queue(itemIdentifier, ReloadService.Change.changed);
            return true;
        }
        else {
            log.debug("Skip updating metadata for {}", file);
            return false;
        }
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        final String itemIdentifier = fileid.get(file);
        final NSDictionary meta = metadata.read(itemIdentifier, Key.metadata);
        PathAttributes attributes;
        if(null == meta) {
            attributes = new DefaultPathAttributes();
        }
        else {
            attributes = new PathAttributesDictionary().deserialize(meta);
        }
        final NSDictionary permissionDict = metadata.read(itemIdentifier, Key.permission);
        if(null != permissionDict) {
            attributes.setPermission(Key.permission.toPermission(permissionDict));
        }
        final NSDictionary modificationdateDict = metadata.read(itemIdentifier, Key.modificationdate);
        if(null != modificationdateDict) {
            attributes.setModificationDate(Key.modificationdate.toTimestamp(modificationdateDict));
        }
        final NSDictionary creationdateDict = metadata.read(itemIdentifier, Key.creationdate);
        if(null != creationdateDict) {
            attributes.setCreationDate(Key.creationdate.toTimestamp(creationdateDict));
        }
        return attributes;
    }

    @Override
    public Local find(final Path file) throws NotfoundException {
        String itemIdentifier;
        try {
            itemIdentifier = fileid.get(file);
        }
        catch(NotfoundException e) {
            throw new LocalNotfoundException(file.getAbsolute());
        }
        // Mapped path for remote resolution
        final Path f = fileid.reverse(itemIdentifier);
        log.debug("Find {} with item identifier {}", f, itemIdentifier);
        return mount.resolve(f).setBookmark(itemIdentifier);
    }

    @Override
    public List<TransferItem> list(final Path directory) throws BackgroundException {
        return this.list(directory, 0, Integer.MAX_VALUE);
    }

    @Override
    public List<TransferItem> list(final Path directory, final int skip, final int limit) throws BackgroundException {
        final List<TransferItem> children = new ArrayList<>();
        final String containerItemIdentifier = fileid.get(directory);
        log.debug("List directory contents for {} with item identifier {}", directory, containerItemIdentifier);
        for(String itemIdentifier : workingset.list(containerItemIdentifier)
            .stream()
            .sorted(new DefaultLexicographicOrderComparator())
            .skip(skip)
            .limit(limit)
            .collect(Collectors.toList())) {
            log.debug("Resolve {}", itemIdentifier);
            try {
                Path f = fileid.reverse(itemIdentifier);
                log.debug("Add {} from cached directory contents", f);
                children.add(new TransferItem(f, mount.resolve(f)));
            }
            catch(NotfoundException e) {
                // Skip items that cannot be resolved
                log.error("Failed to resolve {} from cached directory contents", itemIdentifier);
            }
        }
        return children;
    }

    public void truncate(final Path file) throws BackgroundException {
        final String itemIdentifier = fileid.get(file);
        log.debug("Evict {} with item identifier {}", file, itemIdentifier);
        // Throws before any eviction is requested if no provider manager can be found.
        final CallbackFileProviderManager manager = provider.find();
        // Evict local copy.
        CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
            @Override
            public void call(final ID completionHandler) {
                manager.evictItemWithIdentifier(itemIdentifier, completionHandler);
            }
        });
        // Modification marker
        workingset.queue(itemIdentifier, ReloadService.Change.changed);
    }

    /**
     * swap moves the existing identifier from file to target, so the item keeps its identity
     * instead of appearing as a delete plus an add. Returns true once swap completes, and a
     * NotfoundException from swap propagates.
     */
    public boolean rename(final Path file, final Path target) throws NotfoundException {
        // Keep the same identifier
        String itemIdentifier = fileid.swap(file, target);
        // Queue for enumeration
        workingset.queue(itemIdentifier, ReloadService.Change.changed);
        return true;
    }
}
