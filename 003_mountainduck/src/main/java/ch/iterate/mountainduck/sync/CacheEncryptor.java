/*
 * Encrypts cached files for a mount and converts sizes between cleartext and ciphertext.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

public interface CacheEncryptor {
    Local encrypt(Local file, Path mount);

    long toCiphertextSize(long size);

    long toCleartextSize(long size);
}
