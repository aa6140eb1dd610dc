/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator;

import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.random.FastSecureRandomProvider;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultVersion;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.EnumSet;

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

    /**
     * @return File with the masterkey protected by the passphrase
     */
    public Path getMasterkey() {
        return new Path(home, DEFAULT_MASTERKEY_FILENAME, EnumSet.of(Path.Type.file));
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
            new MasterkeyFileAccess(new byte[0], random).persist(key, out, credentials.getPassword(),
                    null == version ? VaultVersion.DEFAULT.getVersion() : version.getVersion());
            final byte[] bytes = out.toByteArray();
            final Write<?> write = session.getFeature(Write.class);
            final TransferStatus status = new TransferStatus().setLength(bytes.length);
            try(StatusOutputStream<?> stream = write.write(masterkey, status, new DisabledConnectionCallback())) {
                IOUtils.write(bytes, stream);
            }
            final Path data = new Path(home, DATA_DIRECTORY_NAME, EnumSet.of(Path.Type.directory));
            if(!find.find(data)) {
                directory.mkdir(data, new TransferStatus().setRegion(region));
            }
            this.open(key);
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
        cryptor = CryptorProvider.forScheme(CryptorProvider.Scheme.SIV_CTRMAC).provide(key.copy(), random);
        log.info("Unlocked vault {}", home);
    }

    public boolean isUnlocked() {
        return null != cryptor;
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
