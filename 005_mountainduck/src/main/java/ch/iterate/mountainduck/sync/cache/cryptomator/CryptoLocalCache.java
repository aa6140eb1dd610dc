/*
 * Keeps a filesystem's local cache inside an encrypted vault rooted at the cache directory, and
 * registers itself with the session as the vault registry. Cleartext paths are mapped to encrypted
 * local files through loadLocal and encrypt, and sizes are converted between cleartext and
 * ciphertext in toInternal and getattr. Writes and truncations work in whole cleartext chunks: a
 * partly changed chunk is read, patched in memory and written back. Symbolic link targets are kept
 * in metadata next to the link. create must unlock the vault before the superclass sets up the
 * cache, and close shuts the superclass down before the vault.
 */
package ch.iterate.mountainduck.sync.cache.cryptomator;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.DisabledLoginCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostPasswordStore;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.PasswordStoreFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.UUIDRandomStringService;
import ch.cyberduck.core.cryptomator.CryptoInvalidFilesizeException;
import ch.cyberduck.core.cryptomator.CryptoVault;
import ch.cyberduck.core.cryptomator.random.RandomNonceGenerator;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LoginFailureException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.nio.LocalFindFeature;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.serializer.PathDictionary;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.worker.CreateSymlinkWorker;
import ch.iterate.mountainduck.exception.FilesystemIOExceptionMappingService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.sync.cache.FileChannelLocalCache;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.cryptomator.cryptolib.api.FileHeader;

public class CryptoLocalCache<Inode> extends FileChannelLocalCache<Inode> implements VaultRegistry {
    private static final Logger log = Logger.getLogger(CryptoLocalCache.class.getName());

    /**
     * Credential store used by create to save a new vault's passphrase and to unlock the vault
     * later.
     */
    private final HostPasswordStore keychain = PasswordStoreFactory.get();
    private final CryptoVault vault;
    private final FileidMapper<Inode> fileid;
    private final MetadataService<?> metadata;
    private final PlaceholderStatusService placeholderStatusService;

    public CryptoLocalCache(final Controller controller,
                            final Host bookmark,
                            final Local directory,
                            final FileidMapper<Inode> fileid,
                            final MetadataService<?> metadata) {
        super(controller, directory, fileid, metadata);
        this.fileid = fileid;
        this.metadata = metadata;
        // Backslashes become slashes so a Windows absolute path forms a valid vault root Path.
        this.vault = new CryptoVault(new Path(StringUtils.replace(this.getDirectory().getAbsolute(), "\\", "/"), EnumSet.of(AbstractPath.Type.directory)));
        // From here on the session asks this object, through find and getFeature, which vault
        // applies to a path.
        session.withRegistry(this);
        this.placeholderStatusService = new PlaceholderStatusService(this, metadata);
    }

    @Override
    public Path find(Path directory, String filename, FilesystemCallbacks.Flags f) throws BackgroundException {
        // A filename that is only the delimiter refers to the directory itself.
        if(StringUtils.equals(String.valueOf(Path.DELIMITER), filename)) {
            return directory;
        }
        Path file;
        if(this.loadLocal(new FilesystemCacheReference(new Path(directory, filename, EnumSet.of(AbstractPath.Type.file)))).exists()) {
            file = new Path(directory, filename, EnumSet.of(AbstractPath.Type.file));
        }
        else {
            if(this.loadLocal(new FilesystemCacheReference(new Path(directory, filename, EnumSet.of(AbstractPath.Type.directory)))).exists()) {
                file = new Path(directory, filename, EnumSet.of(AbstractPath.Type.directory));
            }
            else {
                throw new NotfoundException(filename);
            }
        }
        final Local local = this.loadLocal(new FilesystemCacheReference(file));
        // Checks existence with the no-follow link option, so a symbolic link is tested without following it
        // to its target.
        if(!local.exists(LinkOption.NOFOLLOW_LINKS)) {
            throw new NotfoundException(filename);
        }
        // The result takes its type and attributes from the local file, so getattr has already
        // turned the size into its cleartext value.
        final Path remote = new Path(directory, file.getName(), this.type(local), this.getattr(local));
        if(local.isSymbolicLink()) {
            remote.setSymlinkTarget(this.readlink(local));
        }
        return remote;
    }

    /**
     * Returns null when no target was stored, and the caller then sets a null symlink target.
     */
    public Path readlink(final Local local) {
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.symlinktarget);
        if(null == dict) {
            log.warn(String.format("Missing metadata for symbolic link target of %s", local));
            return null;
        }
        // The "Path" and "Attributes" keys match what _symlink writes.
        final Path target = new PathDictionary().deserialize(dict.objectForKey("Path"));
        target.setAttributes(new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes")));
        return target;
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        // The link is created first, then the mapper returns the existing id for the path or
        // assigns a new one.
        return fileid.getOrCreate(_symlink(file, target));
    }

    @Override
    protected Path _symlink(final Path file, final Path target) throws BackgroundException {
        final Local local = this.toLocal(file);
        // The link on disk points to the encrypted local location of the target, so the cleartext
        // target is kept in metadata below.
        new CreateSymlinkWorker(toInternal(file), toLocal(target).getAbsolute()).run((Session) session);
        {
            final NSDictionary dict = new NSDictionary();
            dict.put("Path", (NSObject) target.serialize(SerializerFactory.get()));
            dict.put("Attributes", (NSObject) target.attributes().serialize(SerializerFactory.get()));
            metadata.write(local, MetadataStorage.Key.symlinktarget, dict);
        }
        {
            final NSDictionary type = new NSDictionary();
            // Records the link as both a file and a symbolic link.
            type.put("Type", String.valueOf(EnumSet.of(AbstractPath.Type.file, AbstractPath.Type.symboliclink)));
            metadata.write(local, MetadataStorage.Key.type, type);
        }
        return file;
    }

    @Override
    public Path toRemote(final Path file) {
        // The target is read from metadata, not from the link on disk, because the link points to
        // ciphertext.
        final Path remote = super.toRemote(file);
        if(remote.isSymbolicLink()) {
            // Read symbolic link target from metadata
            remote.setSymlinkTarget(this.readlink(this.toLocal(remote)));
        }
        return remote;
    }

    @Override
    public Path toInternal(final Path file) {
        final Path internal = super.toInternal(file);
        // Only paths inside the vault get a ciphertext size. The new attributes are given to
        // withAttributes instead of being set on the original path.
        if(vault.contains(internal)) {
            final PathAttributes attr = new PathAttributes(internal.attributes());
            attr.setSize(vault.toCiphertextSize(attr.getSize()));
            return internal.withAttributes(attr);
        }
        return internal;
    }

    @Override
    protected Local loadLocal(final FilesystemCacheReference file) {
        // Calls the superclass toInternal directly to skip this class's size conversion, since
        // only the path is needed here.
        final Path internal = super.toInternal(file.getFile());
        Path encrypted;
        try {
            encrypted = vault.encrypt(session, internal, internal.isDirectory());
        }
        catch(BackgroundException e) {
            // Rethrown unchecked because this override cannot throw BackgroundException, so
            // callers such as find receive a RuntimeException.
            throw new RuntimeException(String.format("Failure encrypting path to local cache. %s", e.getMessage()));
        }
        return this.encrypt(LocalFactory.get(encrypted.getAbsolute()), internal);
    }

    @Override
    public Local encrypt(final Local file, final Path remote) {
        return new CryptoLocal(session, vault, file, remote.getType());
    }

    @Override
    public long toCiphertextSize(final long cleartextFileSize) {
        return vault.toCiphertextSize(cleartextFileSize);
    }

    @Override
    public long toCleartextSize(final long ciphertextFileSize) {
        try {
            return vault.toCleartextSize(ciphertextFileSize);
        }
        catch(CryptoInvalidFilesizeException e) {
            log.error(String.format("Failure converting to cleartext file size. %s", e.getMessage()), e);
            return ciphertextFileSize;
        }
    }

    @Override
    public Vault find(final Session session, final Path path) {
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
        // A null proxy yields null. Otherwise the vault may wrap the proxy with its own feature.
        if(null == proxy) {
            return null;
        }
        return vault.getFeature(session, type, proxy);
    }

    @Override
    public boolean contains(final Path vault) {
        return this.vault.contains(vault);
    }

    @Override
    protected void create(final Path workdir, final Local directory) throws BackgroundException {
        new DefaultLocalDirectoryFeature().mkdir(directory.getParent());
        if(!new LocalFindFeature(session).find(vault.getMasterkey())) {
            vault.create(session, null, new VaultCredentials(new UUIDRandomStringService().random()).withSaved(true), keychain);
            metadata.write(directory, MetadataStorage.Key.placeholder, new NSDictionary());
        }
        try {
            if(log.isInfoEnabled()) {
                log.info(String.format("Unlock vault in %s", directory));
            }
            vault.load(session, new DisabledLoginCallback(), keychain);
        }
        catch(LoginFailureException | AccessDeniedException e) {
            log.warn(String.format("Failure to unlock cache %s. %s", directory, e.getMessage()));
            if(directory.exists()) {
                log.warn(String.format("Trash cache directory %s", directory));
                LocalTrashFactory.get().trash(directory);
            }
            log.info(String.format("Retry opening cache from %s", directory));
            this.create(workdir, directory);
            return;
        }
        super.create(workdir, directory);
    }

    @Override
    public void close() throws BackgroundException {
        super.close();
        vault.close();
    }

    private ByteBuffer header(final Local local) throws BackgroundException {
        // Reads as many bytes as the header size from the start of the ciphertext file. Existing
        // files keep their header, so chunks that are not rewritten still decrypt.
        final ByteBuffer headerBuffer = ByteBuffer.allocate(vault.getFileHeaderCryptor().headerSize());
        try(InputStream in = local.getInputStream()) {
            IOUtils.read(in, headerBuffer.array());
            return headerBuffer;
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        final Local local = toLocal(file);
        final long size = vault.toCleartextSize(local.attributes().getSize());
        try {
            if(offset > size) {
                // Offset greater than size. Write zero bytes leading up to offset.
                return write(file, new ZeroPrefixedByteSource(offset - size, ByteBuffer.wrap(chunk, 0, count)), size);
            }
            else {
                return write(file, ByteSource.from(ByteBuffer.wrap(chunk, 0, count)), offset);
            }
        }
        finally {
            attributesCache.remove(local);
        }
    }

    /**
     * Collects the new content of each affected cleartext chunk, then writes all of them through
     * the Write feature. It returns the sum of those chunk lengths, which can exceed the number of
     * bytes taken from the source.
     */
    private int write(final Path file, final ByteSource source, final long offset) throws BackgroundException {
        final Write feature = session.getFeature(Write.class);
        final Read read = session.getFeature(Read.class);
        final Local local = toLocal(file);
        final TransferStatus status = new TransferStatus()
                .exists(local.exists()).append(true);
        int cleartextChunkSize = vault.getFileContentCryptor().cleartextChunkSize();

        if(offset > 0) {
            // The skip is rounded down to a chunk start. With a chunk size of 32768 and offset
            // 40000, chunkIndex is 1 and the skip is 32768.
            final long chunkIndex = offset / cleartextChunkSize;
            status.append(true).skip(chunkIndex * cleartextChunkSize);
        }

        if(status.isExists()) {
            status.setHeader(this.header(LocalFactory.get(local.getAbsolute())));
        }
        // Runs when the file does not exist yet: a fresh header is created and encrypted for the
        // new file.
        if(null == status.getHeader()) {
            FileHeader header = vault.getFileHeaderCryptor().create();
            status.setHeader(vault.getFileHeaderCryptor().encryptHeader(header));
        }
        status.setNonces(new RandomNonceGenerator());
        List<ChunkData> chunks = new ArrayList<>();
        int written = 0, size = 0;
        // The read stream gets the same header and skip as the write, so chunks being patched are
        // read from the same starting chunk.
        try(InputStream stream = read.read(toInternal(file), new TransferStatus(status).length(vault.toCleartextSize(local.attributes().getSize())), new DisabledConnectionCallback())) {
            while(source.hasRemaining()) {
                long currentPosition = offset + written;
                // Each pass stops at the end of the current chunk. With chunk size 32768, offset
                // 40000 and 30000 bytes in the source, the first pass has offsetInChunk 7232 and
                // len 25536. The second pass starts at 65536 with len 4464. Both passes are
                // partial chunks, so both read existing data.
                int offsetInChunk = (int) (currentPosition % cleartextChunkSize);
                int len = (int) Math.min(source.remaining(), cleartextChunkSize - offsetInChunk);
                ChunkData chunkData;
                if(len == cleartextChunkSize) {
                    // just overwrite cleartext
                    chunkData = ChunkData.emptyWithSize(cleartextChunkSize);
                    chunkData.copyDataStartingAt(offsetInChunk).from(source);
                }
                else {
                    // we need to modify the existing cleartext
                    chunkData = this.getChunk(stream);
                    chunkData.copyDataStartingAt(offsetInChunk).from(source);
                }
                chunks.add(chunkData);
                // Moves the read stream past a fully overwritten chunk. After getChunk the
                // stream is already one chunk further, so no skip is needed then.
                if(len == cleartextChunkSize) {
                    stream.skip(cleartextChunkSize);
                }
                written += len;
                size += chunkData.getLength();
            }
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
        try(StatusOutputStream<?> stream = feature.write(toInternal(file),
                new TransferStatus(status).length(Math.max(vault.toCleartextSize(local.attributes().getSize()), size)),
                new DisabledConnectionCallback())) {
            for(ChunkData data : chunks) {
                IOUtils.write(data.asBytes(), stream);
            }
        }
        catch(IOException e) {
            throw new FilesystemIOExceptionMappingService().map(e);
        }
        return size;
    }

    /**
     * Reads up to one cleartext chunk. When nothing is read, it returns an empty full-size chunk;
     * otherwise the chunk's limit equals the number of bytes read.
     */
    private ChunkData getChunk(InputStream stream) throws IOException {
        int cleartextChunkSize = vault.getFileContentCryptor().cleartextChunkSize();
        byte[] buffer = new byte[cleartextChunkSize];
        int read = IOUtils.read(stream, buffer);
        if(read == 0) {
            return ChunkData.emptyWithSize(cleartextChunkSize);
        }
        final ByteBuffer chunk = ByteBuffer.allocate(cleartextChunkSize);
        chunk.put(buffer, 0, read);
        chunk.flip();
        return ChunkData.wrap(chunk);
    }


    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        final Local local = toLocal(file);
        final long current = vault.toCleartextSize(local.attributes().getSize());
        if(current == size) {
            // Do nothing
            return;
        }
        if(vault.toCleartextSize(local.attributes().getSize()) > size) {
            int cleartextChunkSize = vault.getFileContentCryptor().cleartextChunkSize();

            final long indexOfLastChunk = ((size + cleartextChunkSize - 1) / cleartextChunkSize) - 1;
            final int sizeOfIncompleteChunk = (int) (size % cleartextChunkSize);

            if(sizeOfIncompleteChunk > 0) {
                final byte[] buffer = new byte[sizeOfIncompleteChunk];
                long offset = indexOfLastChunk * cleartextChunkSize;
                read(file, buffer, offset, sizeOfIncompleteChunk);
                super.truncate(file, offset);
                write(file, buffer, sizeOfIncompleteChunk, offset);
            }
            super.truncate(file, size);
        }
        else {
            final int extend = (int) (size - current);
            write(file, new byte[extend], extend, current);
        }
    }

    @Override
    public PathAttributes getattr(final Local local) {
        final PathAttributes attr = super.getattr(local);
        switch(placeholderStatusService.getStatus(local).getState()) {
            case placeholder:
                break;
            default:
                if(this.type(local).contains(AbstractPath.Type.file)) {
                    attr.setSize(toCleartextSize(attr.getSize()));
                }
        }
        return attr;
    }

    @Override
    public List<Path> delete(final Path file) throws BackgroundException {
        final List<Path> result = super.delete(file);
        for(Path f : result) {
            if(f.isDirectory()) {
                vault.getDirectoryProvider().delete(toInternal(f));
            }
        }
        return result;
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // Both source and target directories are removed from the directory provider, because the
        // encrypted location depends on the path.
        final Map<Path, Path> result = super.rename(file, target);
        for(Map.Entry<Path, Path> entry : result.entrySet()) {
            if(entry.getKey().isDirectory()) {
                vault.getDirectoryProvider().delete(toInternal(entry.getKey()));
            }
            if(entry.getValue().isDirectory()) {
                vault.getDirectoryProvider().delete(toInternal(entry.getValue()));
            }
        }
        return result;
    }

    @Override
    public void invalidate(final Path file) {
        if(file.isDirectory()) {
            vault.getDirectoryProvider().delete(toInternal(file));
        }
        super.invalidate(file);
    }

    @Override
    public LocalCache.Version version() {
        return new LocalCache.Version(LocalCache.Type.encrypted, 1);
    }
}
