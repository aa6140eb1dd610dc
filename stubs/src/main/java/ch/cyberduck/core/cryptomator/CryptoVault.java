/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.features.CryptoReadFeature;
import ch.cyberduck.core.cryptomator.features.CryptoWriteFeature;
import ch.cyberduck.core.cryptomator.random.FastSecureRandomProvider;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultVersion;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cryptomator.cryptolib.api.AuthenticationFailedException;
import org.cryptomator.cryptolib.api.Cryptor;
import org.cryptomator.cryptolib.api.CryptorProvider;
import org.cryptomator.cryptolib.api.FileContentCryptor;
import org.cryptomator.cryptolib.api.FileHeaderCryptor;
import org.cryptomator.cryptolib.api.InvalidPassphraseException;
import org.cryptomator.cryptolib.api.Masterkey;
import org.cryptomator.cryptolib.common.MasterkeyFileAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.common.io.BaseEncoding;

/**
 * Vault in a folder: a masterkey file protected by a passphrase and the encrypted contents. File
 * contents are encrypted in chunks after a header holding the content key.
 */
public class CryptoVault implements Vault {
    private static final Logger log = LogManager.getLogger(CryptoVault.class.getName());

    private static final String DEFAULT_MASTERKEY_FILENAME = "masterkey.cryptomator";
    /**
     * Folder of the encrypted contents in the vault
     */
    private static final String DATA_DIRECTORY_NAME = "d";
    /**
     * File in the encrypted folder of a folder holding the id of the folder
     */
    private static final String DIRECTORY_ID_FILENAME = "dir.c9r";
    private static final String CIPHERTEXT_EXTENSION = ".c9r";
    /**
     * Id of the vault folder itself
     */
    private static final String ROOT_DIRECTORY_ID = "";

    private final Path home;
    private final SecureRandom random = new FastSecureRandomProvider().provide();

    private Cryptor cryptor;

    public CryptoVault(final Path home) {
        this.home = home;
    }

    @Override
    public Path getHome() {
        return home;
    }

    private Path getMasterkey(final Session<?> session) {
        final String filename = HostPreferencesFactory.get(session.getHost()).getProperty("cryptomator.vault.masterkey.filename");
        return new Path(home, StringUtils.isBlank(filename) ? DEFAULT_MASTERKEY_FILENAME : filename, EnumSet.of(Path.Type.file));
    }

    /**
     * Create the vault folder with a new masterkey protected by the passphrase and unlock it
     *
     * @param region Region for the folder when it is a new container
     */
    public CryptoVault create(final Session<?> session, final String region, final VaultCredentials credentials, final VaultVersion version) throws BackgroundException {
        final Find find = session.getFeature(Find.class, new DefaultFindFeature(session));
        final Path masterkey = this.getMasterkey(session);
        if(find.find(masterkey)) {
            throw new AccessDeniedException(MessageFormat.format(LocaleFactory.localizedString("Vault already exists in {0}", "Cryptomator"), home.getName()));
        }
        final Directory<?> directory = session.getFeature(Directory.class);
        if(!find.find(home)) {
            directory.mkdir(home, new TransferStatus().setRegion(region));
        }
        final Masterkey key = Masterkey.generate(random);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This stub writes only the masterkey file, with the requested version stored inside
            // it. A Cryptomator vault of format 8, as the real class creates and opens it, also
            // holds a signed vault.cryptomator configuration file, which this stub neither writes
            // nor reads.
            new MasterkeyFileAccess(new byte[0], random).persist(key, out, credentials.getPassword(),
                    null == version ? VaultVersion.DEFAULT.getVersion() : version.getVersion());
            this.write(session.getFeature(Write.class), masterkey, out.toByteArray());
            this.open(key);
            // Encrypted folder of the vault folder
            this.mkdirs(session, this.getDataDirectory(ROOT_DIRECTORY_ID));
            return this;
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        finally {
            key.destroy();
        }
    }

    /**
     * Unlock with the passphrase entered by the user
     */
    public CryptoVault load(final Session<?> session, final PasswordCallback prompt) throws BackgroundException {
        final Credentials credentials = prompt.prompt(session.getHost(),
                LocaleFactory.localizedString("Unlock Vault", "Cryptomator"),
                MessageFormat.format(LocaleFactory.localizedString("Provide your passphrase to unlock the Cryptomator Vault {0}", "Cryptomator"), home.getName()),
                new LoginOptions());
        if(null == credentials || null == credentials.getPassword()) {
            throw new LoginCanceledException();
        }
        return this.load(session, new VaultCredentials(credentials.getPassword()));
    }

    /**
     * Unlock with the passphrase
     */
    public CryptoVault load(final Session<?> session, final VaultCredentials credentials) throws BackgroundException {
        final Path masterkey = this.getMasterkey(session);
        final byte[] bytes;
        try(InputStream in = session.getFeature(Read.class).read(masterkey, new TransferStatus(), new DisabledConnectionCallback())) {
            bytes = IOUtils.toByteArray(in);
        }
        catch(NotfoundException e) {
            throw new NotfoundException(MessageFormat.format(LocaleFactory.localizedString("No vault found in {0}", "Cryptomator"), home.getName()), e);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        try {
            final Masterkey key = new MasterkeyFileAccess(new byte[0], random).load(new ByteArrayInputStream(bytes), credentials.getPassword());
            try {
                this.open(key);
            }
            finally {
                key.destroy();
            }
            return this;
        }
        catch(InvalidPassphraseException e) {
            throw new AccessDeniedException(LocaleFactory.localizedString("Failure to decrypt master key file", "Cryptomator"), e);
        }
        catch(IOException e) {
            throw new AccessDeniedException(e.getMessage(), e);
        }
    }

    private void open(final Masterkey key) {
        this.close();
        // The scheme is fixed to SIV_CTRMAC in this stub. Cryptomator vaults of format 8 name
        // their scheme in the vault configuration, and that scheme may be SIV_GCM.
        cryptor = CryptorProvider.forScheme(CryptorProvider.Scheme.SIV_CTRMAC).provide(key.copy(), random);
        log.info("Unlocked vault {}", home);
    }

    private void write(final Write<?> write, final Path file, final byte[] bytes) throws BackgroundException {
        try(StatusOutputStream<?> stream = write.write(file, new TransferStatus().setLength(bytes.length), new DisabledConnectionCallback())) {
            IOUtils.write(bytes, stream);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * Create the folder on the server with the missing folders above it
     */
    private void mkdirs(final Session<?> session, final Path folder) throws BackgroundException {
        if(!session.getServerFeature(Find.class).find(folder.getParent())) {
            this.mkdirs(session, folder.getParent());
        }
        session.getServerFeature(Directory.class).mkdir(folder, new TransferStatus());
    }

    /**
     * @return Folder on the server with the encrypted files of the folder with the id
     */
    public Path getDataDirectory(final String id) {
        final String hash = this.getCryptor().fileNameCryptor().hashDirectoryId(id);
        return new Path(new Path(new Path(home, DATA_DIRECTORY_NAME, EnumSet.of(Path.Type.directory)),
                hash.substring(0, 2), EnumSet.of(Path.Type.directory)), hash.substring(2), EnumSet.of(Path.Type.directory));
    }

    /**
     * @param directory Folder in the vault
     * @return Id of the folder kept in its encrypted folder
     */
    public String getDirectoryId(final Session<?> session, final Path directory) throws BackgroundException {
        if(home.getAbsolute().equals(directory.getAbsolute())) {
            return ROOT_DIRECTORY_ID;
        }
        try(InputStream in = session.getServerFeature(Read.class).read(new Path(this.encrypt(session, directory), DIRECTORY_ID_FILENAME,
                EnumSet.of(Path.Type.file)), new TransferStatus(), new DisabledConnectionCallback())) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * @param file File in the vault
     * @return Encrypted file on the server: the name encrypted with the id of its folder, in the folder for that id
     */
    public Path encrypt(final Session<?> session, final Path file) throws BackgroundException {
        if(home.getAbsolute().equals(file.getAbsolute())) {
            return home;
        }
        final String id = this.getDirectoryId(session, file.getParent());
        // Names are never shortened in this stub, so an encrypted name of any length becomes a
        // single .c9r entry. Cryptomator vaults from format 7 on store an encrypted name longer
        // than 220 characters as a shortened .c9s entry.
        return new Path(this.getDataDirectory(id), this.getCryptor().fileNameCryptor().encryptFilename(BaseEncoding.base64Url(),
                file.getName(), id.getBytes(StandardCharsets.UTF_8)) + CIPHERTEXT_EXTENSION, file.getType());
    }

    /**
     * @param encrypted File on the server with its attributes
     * @return File named in the folder with the size of its contents
     */
    private Path toCleartext(final Path directory, final String name, final Path encrypted) {
        final PathAttributes attributes = new PathAttributes(encrypted.attributes());
        if(encrypted.isFile()) {
            attributes.setSize(this.toCleartextSize(attributes.getSize()));
        }
        return new Path(directory, name, decrypted(encrypted.getType()), attributes);
    }

    /**
     * @return Type of a file named in clear in the unlocked vault
     */
    private static EnumSet<Path.Type> decrypted(final EnumSet<Path.Type> type) {
        final EnumSet<Path.Type> decrypted = EnumSet.copyOf(type);
        decrypted.add(Path.Type.decrypted);
        return decrypted;
    }

    /**
     * @param proxy Feature of the server
     * @return Feature for files in this vault, names and contents encrypted, or the proxy where the vault changes nothing
     */
    @SuppressWarnings("unchecked")
    public <T> T getFeature(final Session<?> session, final Class<T> type, final T proxy) {
        if(type == ListService.class) {
            return (T) (ListService) (directory, listener) -> {
                final String id = this.getDirectoryId(session, directory);
                final AttributedList<Path> list = new AttributedList<>();
                for(Path file : ((ListService) proxy).list(this.getDataDirectory(id), new DisabledListProgressListener())) {
                    // Only .c9r entries are listed here. Shortened .c9s entries that Cryptomator
                    // writes for long names are skipped, unlike the real vault, which reads them.
                    if(!file.getName().endsWith(CIPHERTEXT_EXTENSION)) {
                        continue;
                    }
                    try {
                        list.add(this.toCleartext(directory, this.getCryptor().fileNameCryptor().decryptFilename(BaseEncoding.base64Url(),
                                StringUtils.removeEnd(file.getName(), CIPHERTEXT_EXTENSION), id.getBytes(StandardCharsets.UTF_8)), file));
                    }
                    catch(AuthenticationFailedException | IllegalArgumentException e) {
                        log.warn("Skip {} not encrypted in {}", file, directory);
                    }
                }
                listener.chunk(directory, list);
                return list;
            };
        }
        if(type == Find.class) {
            return (T) new DefaultFindFeature(session);
        }
        if(type == AttributesFinder.class) {
            return (T) new DefaultAttributesFinderFeature(session);
        }
        if(type == Read.class) {
            return (T) new CryptoReadFeature<>(session, (Read) proxy, this);
        }
        if(type == Write.class) {
            return (T) new CryptoWriteFeature<>(session, (Write<?>) proxy, this);
        }
        if(type == Touch.class) {
            return (T) (Touch<?>) (file, status) -> {
                // An empty file holds its encrypted header alone
                try {
                    new CryptoWriteFeature<>(session, session.getServerFeature(Write.class), this)
                            .write(file, status.setLength(0L), new DisabledConnectionCallback()).close();
                }
                catch(IOException e) {
                    throw new DefaultIOExceptionMappingService().map(e);
                }
                return new Path(file.getParent(), file.getName(), decrypted(file.getType()));
            };
        }
        if(type == Directory.class) {
            return (T) (Directory<?>) (folder, status) -> {
                final String id = UUID.randomUUID().toString();
                final Path encrypted = ((Directory<?>) proxy).mkdir(this.encrypt(session, folder), status);
                this.write(session.getServerFeature(Write.class), new Path(encrypted, DIRECTORY_ID_FILENAME, EnumSet.of(Path.Type.file)),
                        id.getBytes(StandardCharsets.UTF_8));
                this.mkdirs(session, this.getDataDirectory(id));
                return this.toCleartext(folder.getParent(), folder.getName(), encrypted);
            };
        }
        if(type == Move.class) {
            return (T) (Move) (file, renamed, status, callback, prompt) -> this.toCleartext(renamed.getParent(), renamed.getName(),
                    ((Move) proxy).move(this.encrypt(session, file), this.encrypt(session, renamed), status, callback, prompt));
        }
        if(type == Delete.class) {
            return (T) (Delete) (files, prompt, callback) -> {
                final Map<Path, TransferStatus> encrypted = new LinkedHashMap<>();
                for(Map.Entry<Path, TransferStatus> entry : files.entrySet()) {
                    if(entry.getKey().isDirectory()) {
                        encrypted.put(this.getDataDirectory(this.getDirectoryId(session, entry.getKey())), entry.getValue());
                    }
                    encrypted.put(this.encrypt(session, entry.getKey()), entry.getValue());
                }
                ((Delete) proxy).delete(encrypted, prompt, new Delete.DisabledCallback());
                files.keySet().forEach(callback::delete);
            };
        }
        return proxy;
    }

    public Cryptor getCryptor() {
        if(null == cryptor) {
            throw new IllegalStateException(String.format("Vault %s is locked", home));
        }
        return cryptor;
    }

    public FileHeaderCryptor getFileHeaderCryptor() {
        return this.getCryptor().fileHeaderCryptor();
    }

    public FileContentCryptor getFileContentCryptor() {
        return this.getCryptor().fileContentCryptor();
    }

    /**
     * @param ciphertext Size of the encrypted file including its header
     * @return Size of the contents
     */
    public long toCleartextSize(final long ciphertext) {
        final long body = ciphertext - this.getFileHeaderCryptor().headerSize();
        if(body <= 0) {
            return 0L;
        }
        return this.getFileContentCryptor().cleartextSize(body);
    }

    /**
     * @param cleartext Size of the contents
     * @return Size of the encrypted file including its header
     */
    public long toCiphertextSize(final long cleartext) {
        return this.getFileHeaderCryptor().headerSize() + this.getFileContentCryptor().ciphertextSize(cleartext);
    }

    @Override
    public boolean contains(final Path file) {
        if(file.getAbsolute().equals(home.getAbsolute())) {
            return true;
        }
        final String prefix = home.getAbsolute().endsWith(String.valueOf(Path.DELIMITER)) ? home.getAbsolute() : home.getAbsolute() + Path.DELIMITER;
        return file.getAbsolute().startsWith(prefix);
    }

    @Override
    public synchronized void close() {
        if(null != cryptor) {
            cryptor.destroy();
            cryptor = null;
            log.info("Locked vault {}", home);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof CryptoVault)) {
            return false;
        }
        return home.equals(((CryptoVault) o).home);
    }

    @Override
    public int hashCode() {
        return home.hashCode();
    }

    @Override
    public String toString() {
        return String.format("CryptoVault{home=%s, unlocked=%s}", home, null != cryptor);
    }
}
