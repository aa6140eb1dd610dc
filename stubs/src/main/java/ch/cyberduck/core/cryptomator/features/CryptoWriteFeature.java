/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.CryptoVault;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.transfer.TransferStatus;

import org.cryptomator.cryptolib.api.AuthenticationFailedException;
import org.cryptomator.cryptolib.api.FileContentCryptor;
import org.cryptomator.cryptolib.api.FileHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Encrypts and writes a file of a vault: the encrypted header of the status, then the contents in
 * encrypted chunks
 */
public class CryptoWriteFeature<Reply> implements Write<Reply> {

    private final Session<?> session;
    private final Write<Reply> proxy;
    private final CryptoVault vault;

    public CryptoWriteFeature(final Session<?> session, final Write<Reply> proxy, final CryptoVault vault) {
        this.session = session;
        this.proxy = proxy;
        this.vault = vault;
    }

    /**
     * @param file   Encrypted file
     * @param status Encrypted header to use, a new one when not set, and length of the contents
     */
    public StatusOutputStream<Reply> writeEncrypted(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        final ByteBuffer encryptedHeader;
        final FileHeader header;
        try {
            if(null == status.getHeader()) {
                header = vault.getFileHeaderCryptor().create();
                encryptedHeader = vault.getFileHeaderCryptor().encryptHeader(header);
            }
            else {
                encryptedHeader = status.getHeader().duplicate();
                header = vault.getFileHeaderCryptor().decryptHeader(status.getHeader().duplicate());
            }
        }
        catch(AuthenticationFailedException e) {
            throw new BackgroundException(e.getMessage(), e);
        }
        // Always a new file from its start
        final TransferStatus encrypted = new TransferStatus(status).setAppend(false).setOffset(0L)
                .setLength(status.getLength() >= 0 ? vault.toCiphertextSize(status.getLength()) : -1L);
        final StatusOutputStream<Reply> out = proxy.write(file, encrypted, callback);
        try {
            final byte[] bytes = new byte[encryptedHeader.remaining()];
            encryptedHeader.get(bytes);
            out.write(bytes);
        }
        catch(IOException e) {
            throw new ch.cyberduck.core.DefaultIOExceptionMappingService().map(e);
        }
        return new EncryptingOutputStream<>(out, vault.getFileContentCryptor(), header);
    }

    @Override
    public StatusOutputStream<Reply> write(final Path file, final TransferStatus status, final ConnectionCallback callback) throws BackgroundException {
        return this.writeEncrypted(vault.encrypt(session, file), status, callback);
    }

    @Override
    public EnumSet<Flags> features(final Path file) {
        return proxy.features(file);
    }

    /**
     * Collects contents into chunks and writes each chunk encrypted with its number
     */
    private static final class EncryptingOutputStream<Reply> extends StatusOutputStream<Reply> {
        private final StatusOutputStream<Reply> proxy;
        private final FileContentCryptor cryptor;
        private final FileHeader header;
        private final ByteBuffer chunk;
        private long number = 0L;
        private boolean closed = false;

        EncryptingOutputStream(final StatusOutputStream<Reply> proxy, final FileContentCryptor cryptor, final FileHeader header) {
            super(proxy);
            this.proxy = proxy;
            this.cryptor = cryptor;
            this.header = header;
            this.chunk = ByteBuffer.allocate(cryptor.cleartextChunkSize());
        }

        @Override
        public void write(final int b) throws IOException {
            this.write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] b) throws IOException {
            this.write(b, 0, b.length);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            int offset = off;
            int remaining = len;
            while(remaining > 0) {
                final int n = Math.min(remaining, chunk.remaining());
                chunk.put(b, offset, n);
                offset += n;
                remaining -= n;
                if(!chunk.hasRemaining()) {
                    this.flushChunk();
                }
            }
        }

        private void flushChunk() throws IOException {
            chunk.flip();
            final ByteBuffer ciphertext = cryptor.encryptChunk(chunk, number++, header);
            final byte[] bytes = new byte[ciphertext.remaining()];
            ciphertext.get(bytes);
            proxy.write(bytes);
            chunk.clear();
        }

        @Override
        public void flush() throws IOException {
            proxy.flush();
        }

        @Override
        public void close() throws IOException {
            if(closed) {
                return;
            }
            closed = true;
            try {
                if(chunk.position() > 0) {
                    this.flushChunk();
                }
            }
            finally {
                proxy.close();
            }
        }

        @Override
        public Reply getStatus() throws BackgroundException {
            return proxy.getStatus();
        }
    }
}
