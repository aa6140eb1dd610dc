/*
 * Keeps the local file cache inside a Cryptomator vault, so each cached path is stored on disk
 * under an encrypted name while file sizes pass through unchanged. The constructor fixes a name
 * shortening threshold and builds the vault. create then makes or unlocks the vault with a
 * passphrase kept in the keychain, and open writes the threshold to the metadata so later runs
 * reuse it. Lookups by name go through an LRU cache that also remembers misses, and each changing
 * operation evicts the affected entries in a finally block, so they are dropped even when the call
 * fails. The class also serves as the session's vault registry and hands out its single vault.
 */
package ch.iterate.mountainduck.sync.cache.cryptomator;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.PasswordStore;
import ch.cyberduck.core.PasswordStoreFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.UUIDRandomStringService;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.cryptomator.legacy.CryptomatorVault;
import ch.cyberduck.core.cryptomator.legacy.impl.CryptoDirectoryV6Provider;
import ch.cyberduck.core.cryptomator.legacy.impl.CryptoFilenameV6Provider;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.exception.LoginFailureException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.DefaultSymlinkFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.local.features.Trash;
import ch.cyberduck.core.nio.LocalFindFeature;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.serializer.PathDictionary;
import ch.cyberduck.core.shared.DefaultUrlProvider;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilenameMatchPathPredicate;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklistChain;
import ch.iterate.mountainduck.fs.PathFilenameComposer;
import ch.iterate.mountainduck.sync.cache.FileChannelLocalCache;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.cache.MetadataLocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage.Key;

import com.dd.plist.NSDictionary;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObfuscatingLocalCache<Inode> extends FileChannelLocalCache<Inode> implements VaultRegistry {
    private static final Logger log = LogManager.getLogger(ObfuscatingLocalCache.class.getName());

    /**
     * Stands for a cached miss. It is compared by identity, and its random name keeps it apart
     * from any real path.
     */
    private static final Path NOTFOUND_MARKER = new Path(UUID.randomUUID().toString(), EnumSet.noneOf(AbstractPath.Type.class));

    private final PasswordStore keychain = PasswordStoreFactory.get();
    /**
     * Maps case-sensitive full-path predicates either to resolved paths or to the miss marker. Its
     * capacity comes from a preference.
     */
    private final LRUCache<FilenameMatchPathPredicate, Path> lookup
        = LRUCache.build(PreferencesFactory.get().getLong("fs.sync.metadata.cache.size"));

    private final Trash trash = LocalTrashFactory.get();

    private final CryptomatorVault vault;

    private final Local directory;

    private final MetadataService<Local> metadata;

    private final Host bookmark;
    /**
     * Length above which encrypted names are shortened. It is fixed per cache directory: read back
     * from metadata when the directory already exists, computed otherwise.
     */
    private final int threshold;
    private final Protocol.Case sensitivity;

    public ObfuscatingLocalCache(final Controller controller, final Host bookmark, final Local directory, final FileidMapper<Inode> fileid, final MetadataService<Local> metadata) {
        super(controller, bookmark, directory, fileid, metadata);
        this.bookmark = bookmark;
        this.sensitivity = bookmark.getProtocol().getCaseSensitivity();
        this.directory = directory;
        this.metadata = metadata;
        // An existing cache keeps the threshold stored when it was opened. When that value is
        // missing, 130 is used, which is the highest value determineShorteningThreshold can
        // return.
        if(directory.exists()) {
            final NSDictionary dict = metadata.read(directory, Key.shortening);
            if(null == dict) {
                log.warn("Missing key {} for cache {}", Key.shortening, directory);
                this.threshold = 130;
            }
            else {
                this.threshold = Integer.parseInt(dict.objectForKey("Threshold").toString());
            }
        }
        else {
            this.threshold = determineShorteningThreshold(directory);
        }
        // The vault root is the cache directory with the platform delimiter replaced by '/', typed
        // as a vault directory.
        final Path home = new Path(StringUtils.replace(getDirectory().getAbsolute(), String.valueOf(getDirectory().getDelimiter()), String.valueOf('/')),
                EnumSet.of(AbstractPath.Type.directory, AbstractPath.Type.vault));
        // Both size conversions return their input, so lengths seen through the vault equal
        // cleartext lengths.
        this.vault = new CryptomatorVault(home) {
            @Override
            public long toCiphertextSize(final long cleartextFileOffset, final long cleartextFileSize) {
                return cleartextFileSize;
            }

            @Override
            public long toCleartextSize(final long cleartextFileOffset, final long ciphertextFileSize) {
                return ciphertextFileSize;
            }

            @Override
            protected void unlock(final VaultConfig vaultConfig, final CharSequence passphrase) throws BackgroundException {
                log.debug("Open cache {} with path length shortening threshold {}", home, threshold);
                // The filename provider gets the same home and threshold, so encrypted names
                // depend on the threshold fixed above.
                super.unlock(vaultConfig, passphrase, new CryptoFilenameV6Provider(home, threshold),
                        new CryptoDirectoryV6Provider(home, this));
            }
        };
        // Registering makes the session ask this object for its vault and for features.
        this.session.withRegistry(this);
    }

    @Override
    protected void create(final Path workdir, final Local directory) throws BackgroundException {
        // The parent must exist before the vault can be created inside it.
        if(!directory.getParent().exists()) {
            new DefaultLocalDirectoryFeature().mkdir(directory.getParent());
        }
        // The keychain entry is keyed by the host user name and the provider URL of the masterkey,
        // so each cache location has its own passphrase.
        final String serviceName = String.format("Cryptomator Passphrase (%s)", session.getHost().getCredentials().getUsername());
        final String accountName = new DefaultUrlProvider(session.getHost()).toUrl(vault.getMasterkey(), EnumSet.of(DescriptiveUrl.Type.provider)).find(DescriptiveUrl.Type.provider).getUrl();
        // Without a masterkey, a new vault is created with a random UUID passphrase. That
        // passphrase is saved in the keychain so the load below can read it back, and an empty
        // placeholder dictionary is written for the directory.
        if(!new LocalFindFeature(session).find(vault.getMasterkey())) {
            final VaultCredentials credentials = new VaultCredentials(new UUIDRandomStringService().random());
            log.info("Create vault in {}", directory);
            vault.create(session, null, credentials, PreferencesFactory.get().getInteger("fs.sync.cache.vault.version"));
            keychain.addPassword(serviceName, accountName, credentials.getPassword());
            metadata.write(directory, Key.placeholder, new NSDictionary());
        }
        try {
            log.info("Unlock vault in {}", directory);
            vault.load(session, new VaultCredentials(keychain.getPassword(serviceName, accountName)));
        }
        catch(LoginCanceledException | LoginFailureException | AccessDeniedException e) {
            log.warn("Failure to unlock cache {}. {}", directory, e.getMessage());
            if(directory.exists()) {
                log.warn("Trash cache directory {}", directory);
                trash.trash(directory);
            }
            log.info("Retry opening cache from {}", directory);
            this.create(workdir, directory);
            return;
        }
        super.create(workdir, directory);
    }

    /**
     * Returns 130 when long paths are enabled. Otherwise 130 shrinks by however much the cache
     * directory path overruns the budget of 259 minus 168. A 50-character directory gives 130 +
     * (259 − 50 − 168) = 171, capped to 130. A 100-character directory gives 130 − 9 = 121.
     */
    public static int determineShorteningThreshold(final Local directory) {
        if(PreferencesFactory.get().getBoolean("fs.sync.cache.longpaths.enabled")) {
            log.debug("Long path name support is enabled");
            return 130;
        }
        final int MAX_PATH_WINDOWS = 259;
        final int LENGTH_PATH_IN_VAULT = 168;
        return Math.min(130, 130 + (MAX_PATH_WINDOWS - directory.getAbsolute().length() - LENGTH_PATH_IN_VAULT));
    }

    @Override
    public LocalCache<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        super.open(workdir, mountpoint);
        // Storing the threshold here lets the constructor read it back the next time this
        // directory is opened.
        final NSDictionary shortening = new NSDictionary();
        shortening.put("Threshold", threshold);
        metadata.write(directory, Key.shortening, shortening);
        return this;
    }

    /**
     * Files are removed by exact key. Directories also drop every cached entry below them, because
     * their children may have changed along with them. On a case-insensitive protocol every cached
     * entry below the parent is dropped, since the name may be cached in other letter case.
     */
    private void evict(final Path... files) {
        for(Path file : files) {
            // Cache keys are always case-sensitive, so on a case-insensitive protocol a
            // differently cased name is a separate key. The parent sweep below clears those.
            final FilenameMatchPathPredicate ref = new FilenameMatchPathPredicate(file.getAbsolute(), Protocol.Case.sensitive);
            if(sensitivity == Protocol.Case.insensitive) {
                final FilenameMatchPathPredicate parent = new FilenameMatchPathPredicate(file.getParent(), Protocol.Case.sensitive);
                lookup.asMap().keySet().stream()
                        .filter(reference -> reference.isChild(parent))
                        .forEach(lookup::remove);
            }
            if(file.isFile()) {
                lookup.remove(ref);
            }
            else {
                // A directory drops its own key and every key below it.
                lookup.asMap().keySet().stream()
                        .filter(reference -> reference.equals(ref) || reference.isChild(new FilenameMatchPathPredicate(file, Protocol.Case.sensitive)))
                        .forEach(lookup::remove);
            }
        }
    }

    /**
     * Resolves a name by asking the loader for a file at that exact name, then for a directory. It
     * returns null when neither exists or the name is blacklisted. On a case-insensitive protocol
     * it falls back to searching the directory's children, where not found also yields null.
     */
    private Path lookup(final Path directory, final String filename) throws BackgroundException {
        final Path file;
        // File and directory checks
        if(loader.get(new FilesystemCacheReference(new Path(directory, filename, EnumSet.of(AbstractPath.Type.file)), sensitivity)).exists()) {
            file = new Path(directory, filename, EnumSet.of(AbstractPath.Type.file));
        }
        else if(loader.get(new FilesystemCacheReference(new Path(directory, filename, EnumSet.of(AbstractPath.Type.directory)), sensitivity)).exists()) {
            file = new Path(directory, filename, EnumSet.of(AbstractPath.Type.directory));
        }
        else {
            // Reached only when no entry with the exact name exists, so blacklisted names skip the
            // costly search.
            if(new FilesystemFilenameBlacklistChain(FilesystemFilenameBlacklist.blacklist, FilesystemFilenameBlacklist.temporary,
                    FilesystemFilenameBlacklist.lockowner).contains(filename)) {
                return null;
            }
            switch(bookmark.getProtocol().getCaseSensitivity()) {
                case insensitive:
                    // Search children of directory for a match
                    try {
                        return this.search(directory, filename);
                    }
                    catch(NotfoundException e) {
                        return null;
                    }
                default:
                    return null;
            }
        }
        // The local entry is loaded again for the chosen type. The returned path takes its type
        // and attributes from that entry's metadata, not from the probe above.
        final Local local = loader.get(new FilesystemCacheReference(file, sensitivity));
        if(!local.exists()) {
            return null;
        }
        final Path remote = new Path(directory, file.getName(), type(local), getattr(local));
        // The link target comes from metadata and may be null if none was recorded.
        if(local.isSymbolicLink()) {
            remote.setSymlinkTarget(readlink(local));
        }
        return remote;
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // The key is the composed full path. A miss calls lookup and stores either the result or
        // the marker, so repeated misses for the same name throw without touching disk.
        final FilenameMatchPathPredicate ref = new FilenameMatchPathPredicate(PathFilenameComposer.compose(directory, filename), Protocol.Case.sensitive);
        final Path cached = lookup.get(ref);
        if(null == cached) {
            final Path f = this.lookup(directory, filename);
            if(null == f) {
                log.debug("Cache {} as not found", filename);
                lookup.put(ref, NOTFOUND_MARKER);
                throw new NotfoundException(filename);
            }
            lookup.put(ref, f);
            return f;
        }
        else {
            // The miss stays cached until an evict drops it: on this path, on a directory above
            // it, or on a sibling when the protocol is case-insensitive.
            if(cached == NOTFOUND_MARKER) {
                // Cached as not found
                throw new NotfoundException(filename);
            }
            return cached;
        }
    }

    @Override
    public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        try {
            super.placeholder(file, attributes);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        try {
            return super.touch(file);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        try {
            return super.symlink(file, target);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        // Resolves the path to its cache entry and reads the type from there.
        return this.type(toLocal(file));
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Local local) {
        // The type comes from metadata. A recorded symlink flag is removed when the local entry is
        // no longer a link, so a replaced link is not reported as one.
        final EnumSet<AbstractPath.Type> type = Key.type.toType(metadata.read(local, Key.type));
        if(type.contains(AbstractPath.Type.symboliclink)) {
            if(!local.isSymbolicLink()) {
                type.remove(AbstractPath.Type.symboliclink);
            }
        }
        if(type.isEmpty()) {
            log.debug("Missing type information in metadata storage for file {}", local);
            // Inside the cache directory the encrypted name decides the type: names starting with
            // '0' are directories and all others are files. Outside the cache, the entry's own
            // file system type is used.
            if(local.isChild(this.getDirectory())) {
                // Fallback deciding type from encrypted name within cache directory
                type.add(local.getName().startsWith("0") ? AbstractPath.Type.directory : AbstractPath.Type.file);
                if(local.isSymbolicLink()) {
                    type.add(AbstractPath.Type.symboliclink);
                }
                return type;
            }
            type.addAll(local.getType());
        }
        return type;
    }

    @Override
    public void settype(final Path file, final Local local) {
        // Evicted in finally because the stored type changes what lookup would return.
        try {
            super.settype(file, local);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public void setattr(final Path file, final Local local, final PathAttributes attributes, final boolean deletelocalonly) {
        try {
            // Attributes are written first, then the target, so readlink finds the current target
            // after this call.
            super.setattr(file, local, attributes, deletelocalonly);
            // Persist symbolic link target
            if(file.isSymbolicLink()) {
                metadata.write(local, Key.symlinktarget, Key.symlinktarget.toDictionary(file.getSymlinkTarget()));
            }
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        try {
            return super.setattr(file, ctime, mtime, atime);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        try {
            return super.setattr(file, permission);
        }
        finally {
            this.evict(file);
        }
    }

    /**
     * Rebuilds the target path and its attributes from the dictionary written by _symlink or
     * setattr. Returns null when nothing was stored.
     */
    private Path readlink(final Local local) {
        final NSDictionary dict = metadata.read(local, Key.symlinktarget);
        if(null == dict) {
            log.warn("Missing metadata for symbolic link target of {}", local);
            return null;
        }
        return new PathDictionary().deserialize(dict.objectForKey("Path"))
                .withAttributes(new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes")));
    }

    @Override
    protected Path _symlink(final Path file, final Path target) throws AccessDeniedException {
        final Local local = toLocal(file);
        new DefaultSymlinkFeature().symlink(local, toLocal(target).getAbsolute());
        metadata.write(local, Key.symlinktarget, Key.symlinktarget.toDictionary(target));
        metadata.write(local, Key.type, Key.type.toDictionary(EnumSet.of(AbstractPath.Type.file, AbstractPath.Type.symboliclink)));
        return file;
    }

    @Override
    public Path toRemote(final Path file) throws NotfoundException {
        // Paths from the parent carry no link target, so it is filled in from metadata here.
        final Path remote = super.toRemote(file);
        if(remote.isSymbolicLink()) {
            remote.setSymlinkTarget(this.readlink(this.toLocal(remote)));
        }
        return remote;
    }

    @Override
    protected Local loadLocal(final FilesystemCacheReference file) {
        // Maps the path to its internal form and encrypts it, treating directories as directories.
        // The absolute encrypted path is the on-disk location. If encryption fails,
        // EMPTY_CACHE_LOCAL is returned instead of an exception.
        final Path internal = this.toInternal(file.getFile());
        final Path encrypted;
        try {
            encrypted = vault.encrypt(session, internal, internal.isDirectory());
            log.debug("Encrypted {} to {}", file.getFile(), encrypted);
        }
        catch(BackgroundException e) {
            log.warn("Failure {} encrypting path to local cache", e.getMessage());
            return MetadataLocalCache.EMPTY_CACHE_LOCAL;
        }
        return LocalFactory.get(encrypted.getAbsolute());
    }

    /**
     * Every request gets the single cache vault, whatever the session, path or lookup flag. Adding
     * and closing are refused, and clear does nothing.
     */
    @Override
    public Vault find(final Session session, final Path file, final boolean lookup) {
        return vault;
    }

    @Override
    public boolean add(final Vault vault) {
        return false;
    }

    @Override
    public boolean close(final Path vault) {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public <T> T getFeature(final Session<?> session, final Class<T> type, final T proxy) {
        // Touch, read and write bypass the vault, which together with the unchanged sizes means
        // file contents are not transformed. Every other feature comes from the vault, wrapping
        // the given proxy.
        if(null == proxy) {
            return null;
        }
        // Touch, read and write use the session implementation directly
        if(type == Touch.class) {
            return session._getFeature(type);
        }
        if(type == Read.class) {
            return session._getFeature(type);
        }
        if(type == Write.class) {
            return session._getFeature(type);
        }
        return vault.getFeature(session, type, proxy);
    }

    @Override
    public boolean contains(final Path vault, final boolean recursive) {
        // The recursive flag is ignored.
        return this.vault.contains(vault);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        // Evicted even on failure, because a partial write may already have changed size or
        // attributes.
        try {
            return super.write(file, chunk, count, offset);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        try {
            return super.close(file, flags, application, releaseLock);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        try {
            return super.mkdir(directory);
        }
        finally {
            this.evict(directory);
        }
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        try {
            super.truncate(file, size);
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        // When the exact path is not found, the name is resolved through find and that path is
        // deleted instead. If nothing resolves, the original exception is rethrown.
        try {
            final Set<Path> result = new HashSet<>();
            try {
                result.addAll(super.delete(file, recursive));
            }
            catch(NotfoundException e) {
                // The local file taken from the directory is case sensitive while the given filename may be different
                final Path found = this.find(file.getParent(), file.getName());
                if(found == null) {
                    throw e;
                }
                result.addAll(super.delete(found, recursive));
            }
            // For every deleted directory, the vault's directory provider drops its entry for the
            // internal path.
            for(Path f : result) {
                if(f.isDirectory()) {
                    vault.getDirectoryProvider().delete(this.toInternal(f));
                }
            }
            return result;
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        try {
            final Set<Path> purged = super.trash(file);
            for(Path f : purged) {
                if(f.isDirectory()) {
                    vault.getDirectoryProvider().delete(this.toInternal(f));
                }
            }
            return purged;
        }
        finally {
            this.evict(file);
        }
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        try {
            // Both the old and the new directory paths are removed from the directory provider,
            // for every entry in the rename map.
            final Map<Path, Path> result = super.rename(file, target);
            for(Map.Entry<Path, Path> entry : result.entrySet()) {
                if(entry.getKey().isDirectory()) {
                    vault.getDirectoryProvider().delete(this.toInternal(entry.getKey()));
                }
                if(entry.getValue().isDirectory()) {
                    vault.getDirectoryProvider().delete(this.toInternal(entry.getValue()));
                }
            }
            return result;
        }
        finally {
            // Both source and target are evicted: the target may have been cached as a miss, and
            // the source no longer exists.
            this.evict(file, target);
        }
    }

    @Override
    public void invalidate(final Path file) {
        // The lookup entries and the directory provider entry are dropped before the parent
        // invalidates its own state.
        this.evict(file);
        if(file.isDirectory()) {
            vault.getDirectoryProvider().delete(toInternal(file));
        }
        super.invalidate(file);
    }

    @Override
    public void close() throws BackgroundException {
        // The parent closes first, then the vault.
        super.close();
        vault.close();
    }

    @Override
    public LocalCache.Version version() {
        // Marks this layout as the encrypted cache type at version 4.
        return new LocalCache.Version(LocalCache.Type.encrypted, 4);
    }
}
