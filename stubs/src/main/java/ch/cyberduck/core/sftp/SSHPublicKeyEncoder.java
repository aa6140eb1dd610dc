/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sftp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Public key in the SSH wire format, as written to known hosts files
 */
public final class SSHPublicKeyEncoder {

    private SSHPublicKeyEncoder() {
    }

    /**
     * @return Key type name such as ssh-rsa
     */
    public static String type(final PublicKey key) {
        if(key instanceof RSAPublicKey) {
            return "ssh-rsa";
        }
        if(key instanceof ECPublicKey) {
            return String.format("ecdsa-sha2-%s", curve((ECPublicKey) key));
        }
        if(key instanceof EdECPublicKey) {
            return "ssh-ed25519";
        }
        throw new IllegalArgumentException(String.format("Unsupported key type %s", key.getAlgorithm()));
    }

    /**
     * @return Key blob in the SSH wire format
     */
    public static byte[] encode(final PublicKey key) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            final String type = type(key);
            string(out, type.getBytes(StandardCharsets.US_ASCII));
            if(key instanceof RSAPublicKey) {
                mpint(out, ((RSAPublicKey) key).getPublicExponent());
                mpint(out, ((RSAPublicKey) key).getModulus());
            }
            else if(key instanceof ECPublicKey) {
                final ECPublicKey ec = (ECPublicKey) key;
                string(out, curve(ec).getBytes(StandardCharsets.US_ASCII));
                final int size = (ec.getParams().getCurve().getField().getFieldSize() + 7) / 8;
                final byte[] point = new byte[1 + 2 * size];
                point[0] = 0x04;
                copy(ec.getW().getAffineX(), point, 1, size);
                copy(ec.getW().getAffineY(), point, 1 + size, size);
                string(out, point);
            }
            else {
                // Ed25519: the encoded key ends with the 32 byte public key
                final byte[] encoded = key.getEncoded();
                final byte[] raw = new byte[32];
                System.arraycopy(encoded, encoded.length - 32, raw, 0, 32);
                string(out, raw);
            }
            out.flush();
            return buffer.toByteArray();
        }
        catch(IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String curve(final ECPublicKey key) {
        switch(key.getParams().getCurve().getField().getFieldSize()) {
            case 256:
                return "nistp256";
            case 384:
                return "nistp384";
            case 521:
                return "nistp521";
            default:
                throw new IllegalArgumentException("Unsupported curve");
        }
    }

    private static void copy(final BigInteger value, final byte[] target, final int offset, final int size) {
        final byte[] bytes = value.toByteArray();
        final int start = Math.max(0, bytes.length - size);
        final int len = bytes.length - start;
        System.arraycopy(bytes, start, target, offset + size - len, len);
    }

    private static void string(final DataOutputStream out, final byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    private static void mpint(final DataOutputStream out, final BigInteger value) throws IOException {
        string(out, value.toByteArray());
    }
}
