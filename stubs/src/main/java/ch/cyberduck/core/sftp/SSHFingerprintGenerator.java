/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sftp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

/**
 * Fingerprint of an SSH public key: SHA-256 of the key blob, Base64 without padding
 */
public class SSHFingerprintGenerator {

    public String fingerprint(final PublicKey key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(SSHPublicKeyEncoder.encode(key));
            return String.format("SHA256:%s", Base64.getEncoder().withoutPadding().encodeToString(digest));
        }
        catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
