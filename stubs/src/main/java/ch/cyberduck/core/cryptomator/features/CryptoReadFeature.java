/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.CryptoVault;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.transfer.TransferStatus;

import org.cryptomator.cryptolib.common.DecryptingReadableByteChannel;

import java.io.InputStream;
import java.nio.channels.Channels;

/**
 * Reads and decrypts an encrypted file of a vault, authenticating every chunk
 */
public class CryptoReadFeature<S extends Session<?>> implements Read {

    private final S session;
    private final Read proxy;
    private final CryptoVault vault;

    public CryptoReadFeature(final S session, final Read proxy, final CryptoVault vault) {
        this.session = session;
        this.proxy = proxy;
        this.vault = vault;
    }

    /**
     * @param file   Encrypted file
     * @param status Length of the contents
     */
    public InputStream readEncrypted(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        // The whole encrypted file is read from its start, the header comes first
        final TransferStatus encrypted = new TransferStatus(status).setAppend(false).setOffset(0L)
                .setLength(status.getLength() >= 0 ? vault.toCiphertextSize(status.getLength()) : -1L);
        final InputStream in = proxy.read(file, encrypted, callback);
        return Channels.newInputStream(new DecryptingReadableByteChannel(Channels.newChannel(in), vault.getCryptor(), true));
    }

    @Override
    public InputStream read(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        return this.readEncrypted(vault.encrypt(session, file), status, callback);
    }

    /**
     * Ranged reads are refused in this stub, unlike the library's feature, which resumes at a
     * chunk boundary.
     */
    @Override
    public boolean offset(final Path file) {
        return false;
    }
}
