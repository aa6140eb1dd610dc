/*
 * Maps paths to string item identifiers that are kept in a metadata service, and maps identifiers
 * back to paths. Forward entries are keyed by a cache reference built from the path and the
 * protocol's case sensitivity, and hold the identifier. Reverse entries are keyed by the
 * identifier and hold the filename, parent identifier, type and symlink target. updateOrCreate
 * obtains identifiers through load and persists both directions through save. reverse rebuilds a
 * path by following parent identifiers up to the working directory, and swap and remove move or
 * drop entries. No mapping is held in memory; every lookup goes to the metadata store.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.serializer.PathDictionary;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ItemIdentifierMapper implements FileidMapper<String> {
    private static final Logger log = LogManager.getLogger(ItemIdentifierMapper.class.getName());

    private final WorkdirRetrieval workdir;
    private final MetadataService<String> metadata;
    /**
     * Read once from the bookmark's protocol and passed into every forward key, so lookups follow
     * that protocol's case handling.
     */
    private final Protocol.Case sensitivity;

    public ItemIdentifierMapper(final Host bookmark, final WorkdirRetrieval workdir, final MetadataService<String> metadata) {
        this.workdir = workdir;
        this.metadata = metadata;
        this.sensitivity = bookmark.getProtocol().getCaseSensitivity();
    }

    @Override
    public boolean contains(final Path file) {
        // Consults only the forward entry; the reverse entries keyed by identifier are not
        // checked.
        return null != metadata.read(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier);
    }

    /**
     * Returns the stored identifier or generates a new one, but writes nothing. The result must go
     * through save to persist; without that, a later load of the same path generates again.
     */
    protected synchronized String load(final Path file) {
        String itemIdentifier = toItemIdentifier(metadata.read(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier));
        if(null == itemIdentifier) {
            itemIdentifier = this.generateIdentifier(file);
            if(log.isDebugEnabled()) {
                log.debug("Created new item identifier {} for {}", itemIdentifier, file);
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("Use {} as item identifier for {}", itemIdentifier, file);
        }
        return itemIdentifier;
    }

    /**
     * Every forward read, write and delete uses this key, and swap compares two keys to tell
     * whether source and target share one entry.
     */
    private static String toKey(final Protocol.Case sensitivity, final Path file) {
        return new FilesystemCacheReference(file, sensitivity).toString();
    }

    @Override
    public String updateOrCreate(final Path file) {
        // The root is stored, without a parent, only when the working directory is itself the
        // root; otherwise null is returned.
        if(file.isRoot()) {
            if(workdir.getWorkdir().isRoot()) {
                return save(null, this.load(file), file);
            }
            return null;
        }
        else {
            // A path above the working directory gets no identifier. Example with workdir /a/b: /a
            // returns null; /a/b has parent /a, which lies above the workdir, so it is saved with
            // no parent; /a/b/c has parent /a/b and is saved with the parent's identifier.
            if(workdir.getWorkdir().isChild(file)) {
                return null;
            }
            final Path parent = file.getParent();
            if(!workdir.getWorkdir().isChild(parent)) {
                // load(parent) may generate a parent identifier without saving an entry for the
                // parent path itself.
                return save(this.load(parent), this.load(file), file);
            }
            return save(null, this.load(file), file);
        }
    }

    @Override
    public String getOrCreate(final Path file) {
        // Returns an existing identifier without rewriting its entries; only unknown paths go
        // through updateOrCreate, which can still return null.
        final String itemIdentifier = toItemIdentifier(metadata.read(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier));
        if(null == itemIdentifier) {
            return this.updateOrCreate(file);
        }
        return itemIdentifier;
    }

    protected String save(final String parentItemIdentifier, final String itemIdentifier, final Path file) {
        // A null identifier stores nothing, so callers get null back for paths updateOrCreate
        // declined.
        if(null == itemIdentifier) {
            log.warn("Missing item identifier for {}", file);
            return null;
        }
        if(log.isDebugEnabled()) {
            log.debug("Save item identifier {} for {}", itemIdentifier, file);
        }
        // The forward entry is written first; the reverse entries written after it are keyed by
        // the identifier itself.
        metadata.write(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier, MetadataStorage.Key.toDictionary("Identifier", itemIdentifier));
        metadata.write(itemIdentifier, MetadataStorage.Key.filename, MetadataStorage.Key.toDictionary("Filename", file.getName()));
        // With no parent identifier, no parent entry is written, and reverse then resolves the
        // item to the working directory.
        if(null != parentItemIdentifier) {
            metadata.write(itemIdentifier, MetadataStorage.Key.parent, MetadataStorage.Key.toDictionary("Identifier", parentItemIdentifier));
        }
        if(file.isSymbolicLink()) {
            metadata.write(itemIdentifier, MetadataStorage.Key.symlinktarget, MetadataStorage.Key.symlinktarget.toDictionary(file.getSymlinkTarget()));
        }
        // reverse treats a missing type entry as not found, so this write is what makes the
        // identifier resolvable.
        metadata.write(itemIdentifier, MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(file.getType()));
        return itemIdentifier;
    }

    @Override
    public String get(final Path file) throws NotfoundException {
        final String itemIdentifier = toItemIdentifier(
                metadata.read(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier)
        );
        if(null == itemIdentifier) {
            throw new NotfoundException(file.getAbsolute());
        }
        return itemIdentifier;
    }

    @Override
    public Path reverse(final String itemIdentifier) throws NotfoundException {
        final EnumSet<AbstractPath.Type> type = MetadataStorage.Key.type.toType(metadata.read(itemIdentifier, MetadataStorage.Key.type));
        // An empty type set means no type entry was stored for this identifier.
        if(type.isEmpty()) {
            log.warn("File not found for item identifier {}", itemIdentifier);
            throw new NotfoundException(itemIdentifier);
        }
        final String filename = MetadataStorage.Key.toString("Filename", metadata.read(itemIdentifier, MetadataStorage.Key.filename));
        if(null == filename) {
            throw new NotfoundException(itemIdentifier);
        }
        Path file;
        final String parentItemIdentifier = toItemIdentifier(metadata.read(itemIdentifier, MetadataStorage.Key.parent));
        // A missing parent, or a parent equal to the identifier itself, stops the walk at the
        // working directory. Example: Y has no parent and filename "b", and X has parent Y; with
        // workdir /a/b, Y resolves to /a/b and X to /a/b/ plus X's filename.
        if(null == parentItemIdentifier || StringUtils.equals(parentItemIdentifier, itemIdentifier)) {
            // Resolve to default working directory
            file = workdir.getWorkdir();
            // The stored filename must match the working directory's name, or the chain cannot be
            // anchored.
            if(!StringUtils.equals(file.getName(), filename)) {
                log.error("Missing parent for item identifier {} with filename {}", itemIdentifier, filename);
                throw new NotfoundException(itemIdentifier);
            }
        }
        else {
            // Recursion depth equals the item's depth below the working directory, and every level
            // re-reads its entries from the store.
            final Path parent = this.reverse(parentItemIdentifier);
            file = new Path(parent, filename, type);
        }
        // This class never writes this key, so attributes appear only if another writer stored
        // them.
        final NSDictionary dict = metadata.read(itemIdentifier, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.debug("Missing metadata for {} with item identifier {}", file, itemIdentifier);
        }
        else {
            file.withAttributes(new PathAttributesDictionary().deserialize(dict));
        }
        // Uses the type read from the store, so the target is looked up only for items saved as
        // symbolic links.
        if(file.isSymbolicLink()) {
            final NSDictionary target = metadata.read(itemIdentifier, MetadataStorage.Key.symlinktarget);
            if(null == target) {
                log.warn("Missing metadata for symbolic link target of {}", itemIdentifier);
            }
            else {
                file.setSymlinkTarget(new PathDictionary().deserialize(target.objectForKey("Path"))
                        .withAttributes(new PathAttributesDictionary().deserialize(target.objectForKey("Attributes")))
                );
            }
        }
        if(log.isTraceEnabled()) {
            log.trace("Resolved {} from item identifier {}", file, itemIdentifier);
        }
        return file;
    }

    @Override
    public String swap(final Path source, final Path target) throws NotfoundException {
        if(log.isDebugEnabled()) {
            log.debug("Swap {} to {}", source, target);
        }
        // The target's parent must already have an identifier; get throws NotfoundException
        // otherwise.
        return this.swap(source, this.get(target.getParent()), target);
    }

    protected String swap(final Path source, final String parentItemIdentifier, final Path target) throws NotfoundException {
        final String itemIdentifier = this.get(source);
        if(log.isDebugEnabled()) {
            log.debug("Swap item identifier {} from {} to {} with parent item identifier {}", itemIdentifier, source, target, parentItemIdentifier);
        }
        // The identifier is kept and its reverse entries are rewritten with the target's name and
        // parent, so the item keeps its identity across the move.
        this.save(parentItemIdentifier, itemIdentifier, target);
        // When both paths map to the same key, deleting the source would remove the forward entry
        // just written for the target.
        if(toKey(sensitivity, source).equals(toKey(sensitivity, target))) {
            return itemIdentifier;
        }
        metadata.delete(toKey(sensitivity, source), MetadataStorage.Key.itemidentifier);
        return itemIdentifier;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void clear() {
        // Noop
    }

    @Override
    public String remove(final Path file) {
        try {
            final String itemIdentifier = this.get(file);
            metadata.delete(toKey(sensitivity, file), MetadataStorage.Key.itemidentifier);
            metadata.delete(itemIdentifier, MetadataStorage.Key.filename);
            metadata.delete(itemIdentifier, MetadataStorage.Key.parent);
            metadata.delete(itemIdentifier, MetadataStorage.Key.type);
            if(file.isSymbolicLink()) {
                metadata.delete(itemIdentifier, MetadataStorage.Key.symlinktarget);
            }
            return itemIdentifier;
        }
        catch(NotfoundException e) {
            return null;
        }
    }

    /**
     * Forward entries and parent entries are both written under "Identifier", so this reads either
     * kind.
     */
    public static String toItemIdentifier(NSDictionary dict) {
        return MetadataStorage.Key.toString("Identifier", dict);
    }
}
