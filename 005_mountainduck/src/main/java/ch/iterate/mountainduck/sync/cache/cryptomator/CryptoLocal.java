/*
 * Exposes a local file through streams that encrypt on write and decrypt on read with a
 * Cryptomator vault, using the local session's find, read and write features. Both stream methods
 * build a Path from this file's absolute path and the type given at construction. Any
 * BackgroundException is rethrown as AccessDeniedException carrying its detail.
 */
package ch.iterate.mountainduck.sync.cache.cryptomator;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.cryptomator.CryptoVault;
import ch.cyberduck.core.cryptomator.features.CryptoReadFeature;
import ch.cyberduck.core.cryptomator.features.CryptoWriteFeature;
import ch.cyberduck.core.cryptomator.random.RandomNonceGenerator;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.nio.LocalFindFeature;
import ch.cyberduck.core.nio.LocalReadFeature;
import ch.cyberduck.core.nio.LocalSession;
import ch.cyberduck.core.nio.LocalWriteFeature;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.cryptomator.cryptolib.api.FileHeader;

public class CryptoLocal extends Local {
    private static final Logger log = Logger.getLogger(CryptoLocal.class.getName());

    private final LocalSession session;

    private final CryptoVault vault;
    /**
     * Reported by getType and used for every Path built here, instead of being read from the file
     * on disk.
     */
    private final EnumSet<AbstractPath.Type> type;

    public CryptoLocal(LocalSession session, CryptoVault vault, final Local file, EnumSet<AbstractPath.Type> type) {
        super(file.getAbsolute());
        this.session = session;
        this.vault = vault;
        this.type = type;
    }

    @Override
    public EnumSet<AbstractPath.Type> getType() {
        return type;
    }

    @Override
    public OutputStream getOutputStream(final boolean append) throws AccessDeniedException {
        try {
            // The exists flag, looked up on disk, and the append flag are both passed on to the
            // write feature.
            final TransferStatus status = new TransferStatus()
                .append(append)
                .exists(new LocalFindFeature(session).find(new Path(this.getAbsolute(), type)));
            // Create header
            final FileHeader header = vault.getFileHeaderCryptor().create();
            status.setHeader(vault.getFileHeaderCryptor().encryptHeader(header));
            // Per-chunk nonces come from a random generator.
            status.setNonces(new RandomNonceGenerator());
            return new CryptoWriteFeature<>(session, new LocalWriteFeature(session), vault).
                writeEncrypted(new Path(this.getAbsolute(), type), status, new DisabledConnectionCallback());
        }
        catch(BackgroundException e) {
            throw new AccessDeniedException(e.getDetail(), e);
        }
    }

    @Override
    public InputStream getInputStream() throws AccessDeniedException {
        try {
            // The on-disk size is ciphertext, so it is converted to the cleartext length that the
            // decrypting reader expects.
            final TransferStatus status = new TransferStatus().withLength(vault.toCleartextSize(this.attributes().getSize()));
            return new CryptoReadFeature<>(session, new LocalReadFeature(session), vault).
                readEncrypted(new Path(this.getAbsolute(), type), status, new DisabledConnectionCallback());
        }
        catch(BackgroundException e) {
            // Keeps the method signature narrow while keeping the original cause.
            throw new AccessDeniedException(e.getDetail(), e);
        }
    }
}
