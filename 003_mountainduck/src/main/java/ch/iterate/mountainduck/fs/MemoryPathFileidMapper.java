/*
 * Uses each path's absolute path string as its id and keeps id and path pairs in a two-way map.
 * Lookups in either direction are direct map hits, except reverse, which scans the keys. New ids
 * come through the protected load(Path) hook. Unknown ids are resolved through load(String), which
 * by default throws NotfoundException; an override can supply paths for ids that are not cached
 * yet. Because the id is the path itself, swap and updateOrCreate remove the old entry and create
 * a fresh one, so no id survives a rename.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.unicode.NFCNormalizer;

import java.util.Optional;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryPathFileidMapper implements FileidMapper<String> {
    private static final Logger log = LogManager.getLogger(MemoryPathFileidMapper.class.getName());

    private final BidiMap<String, FilesystemCacheReference> fileid;
    private final NFCNormalizer normalizer;

    public MemoryPathFileidMapper() {
        this(new DualHashBidiMap<>(), new NFCNormalizer());
    }

    /**
     * The map is stored as given, not copied, so its entries are shared with any other holder of
     * the same map.
     */
    public MemoryPathFileidMapper(final BidiMap<String, FilesystemCacheReference> cache) {
        this(cache, new NFCNormalizer());
    }

    public MemoryPathFileidMapper(final BidiMap<String, FilesystemCacheReference> cache,
                                  final NFCNormalizer normalizer) {
        this.fileid = cache;
        this.normalizer = normalizer;
    }

    @Override
    public boolean contains(final Path file) {
        return fileid.containsValue(new FilesystemCacheReference(file));
    }

    @Override
    public synchronized String updateOrCreate(final Path file) {
        if(this.contains(file)) {
            try {
                // Since the id equals the absolute path, swapping a path with itself drops the
                // entry and re-adds it under the same id, with a reference built from the passed
                // path.
                return this.swap(file, file);
            }
            catch(NotfoundException e) {
                // If swap finds no id, the method falls through and creates a new mapping instead.
                log.warn("Ignore failure finding id for file {}", file);
            }
        }
        return this.create(file);
    }

    @Override
    public synchronized String getOrCreate(final Path file) {
        final FilesystemCacheReference reference = new FilesystemCacheReference(file);
        // One reference object serves both the membership test and the key lookup.
        if(fileid.containsValue(reference)) {
            return fileid.getKey(reference);
        }
        return this.create(file);
    }

    @Override
    public synchronized String get(final Path path) throws NotfoundException {
        final String key = fileid.getKey(new FilesystemCacheReference(path));
        if(null == key) {
            throw new NotfoundException(String.format("No inode mapping for file %s", path.getAbsolute()));
        }
        return key;
    }

    private String create(final Path file) {
        // Calls the Path overload of load; an override of it can issue ids other than the absolute
        // path.
        final String itemIdentifier = MemoryPathFileidMapper.this.load(file);
        final FilesystemCacheReference previous = fileid.put(itemIdentifier, new FilesystemCacheReference(file));
        // put replaces any value already under the same key; the earlier reference is only logged.
        if(null != previous) {
            log.error("Previous reference for id {} was not null but {}", itemIdentifier, previous);
        }
        log.info("Set file inode {} with id {} for path {}", itemIdentifier, itemIdentifier, file);
        return itemIdentifier;
    }

    /**
     * Obtain identifier for new mapping
     *
     * @param file Reference
     * @return Generated identifier
     */
    protected synchronized String load(final Path file) {
        return this.generateIdentifier(file);
    }

    /**
     * Lookup path for identifier and load it if not found in cache
     *
     * @param itemIdentifier Reference
     * @return Cached member
     */
    @Override
    public synchronized Path reverse(final String itemIdentifier) throws NotfoundException {
        // Compares the NFC-normalized form of each key with that of the requested id, so an id in
        // decomposed Unicode still finds a key stored in composed form. This walks every key, so
        // the cost grows with the size of the map.
        final Optional<String> optional = fileid.keySet().stream().filter(s -> normalizer.normalize(s).equals(normalizer.normalize(itemIdentifier))).findFirst();
        if(optional.isPresent()) {
            // Return previously resolved reference
            final FilesystemCacheReference reference = fileid.get(optional.get());
            final Path file = reference.getFile();
            log.trace("Return path {} for inode {}", file, itemIdentifier);
            return file;
        }
        // Resolves to the String overload. By default it throws NotfoundException, so the put
        // below runs only when an override returns a path. That path is then cached under the id
        // exactly as requested, without normalization.
        Path file = load(itemIdentifier);
        fileid.put(itemIdentifier, new FilesystemCacheReference(file));
        return file;
    }

    /**
     * Resolve path for identifier not found in cache
     *
     * @param file Identifier
     * @return Resolved path
     * @throws NotfoundException By default as no lookup is available
     */
    protected synchronized Path load(final String file) throws NotfoundException {
        throw new NotfoundException(file);
    }

    @Override
    public synchronized String swap(final Path file, final Path destination) throws NotfoundException {
        final String itemIdentifier = fileid.getKey(new FilesystemCacheReference(file));
        if(null == itemIdentifier) {
            throw new NotfoundException(file.getAbsolute());
        }
        // The old entry is removed first so the destination can be created. The returned id is the
        // destination's absolute path: swapping /a/x to /b/x returns /b/x. Entries for paths under
        // a moved directory are left in place.
        fileid.remove(itemIdentifier);
        return this.create(destination);
    }

    @Override
    public synchronized void clear() {
        fileid.clear();
    }

    @Override
    public synchronized String remove(final Path file) {
        // removeValue returns the key the path was mapped to, or null when there was none.
        final String itemIdentifier = fileid.removeValue(new FilesystemCacheReference(file));
        if(null == itemIdentifier) {
            return null;
        }
        log.info("Removed inode {} with id {} for path {}", itemIdentifier, itemIdentifier, file);
        return itemIdentifier;
    }

    @Override
    public int size() {
        return fileid.size();
    }

    @Override
    public String generateIdentifier(final Path file) {
        // The absolute path string is the identifier, so equal absolute paths get equal ids.
        return file.getAbsolute();
    }
}
