/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Checksum computation for an algorithm
 */
public final class ChecksumComputeFactory {

    private ChecksumComputeFactory() {
    }

    public static ChecksumCompute get(final HashAlgorithm algorithm) {
        if(null == algorithm) {
            return (in, status) -> {
                IOUtils.closeQuietly(in);
                return Checksum.NONE;
            };
        }
        return new ChecksumCompute() {
            @Override
            public Checksum compute(final InputStream in, final TransferStatus status) throws BackgroundException {
                try(InputStream source = this.range(in, status)) {
                    final byte[] buffer = new byte[32768];
                    if(HashAlgorithm.crc32 == algorithm) {
                        final CRC32 crc = new CRC32();
                        int n;
                        while((n = source.read(buffer)) != -1) {
                            crc.update(buffer, 0, n);
                        }
                        return new Checksum(algorithm, String.format("%08x", crc.getValue()));
                    }
                    final MessageDigest digest = MessageDigest.getInstance(algorithm.getDigest());
                    int n;
                    while((n = source.read(buffer)) != -1) {
                        digest.update(buffer, 0, n);
                    }
                    return new Checksum(algorithm, Hex.encodeHexString(digest.digest()));
                }
                catch(IOException e) {
                    throw new DefaultIOExceptionMappingService().map(e);
                }
                catch(NoSuchAlgorithmException e) {
                    throw new BackgroundException(e);
                }
            }

            private InputStream range(final InputStream in, final TransferStatus status) throws IOException {
                if(null != status && status.getOffset() > 0L) {
                    IOUtils.skipFully(in, status.getOffset());
                }
                if(null != status && status.getLength() > 0L) {
                    return BoundedInputStream.builder().setInputStream(in).setMaxCount(status.getLength()).get();
                }
                return in;
            }
        };
    }
}
