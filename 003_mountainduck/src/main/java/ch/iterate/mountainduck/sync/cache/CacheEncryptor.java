package ch.iterate.mountainduck.sync.cache;

public interface CacheEncryptor {

    /**
     * Pass-through for unencrypted caches: sizes map one to one in both directions.
     */
    CacheEncryptor DISABLED = new CacheEncryptor() {
        @Override
        public long toCiphertextSize(final long cleartextFileSize) {
            return cleartextFileSize;
        }

        @Override
        public long toCleartextSize(final long ciphertextFileSize) {
            return ciphertextFileSize;
        }
    };

    /**
     * @param cleartextFileSize File size of decrypted file
     * @return Bytes with padding
     */
    long toCiphertextSize(final long cleartextFileSize);

    /**
     * @param ciphertextFileSize File size of encrypted file
     * @return Bytes without padding
     */
    long toCleartextSize(final long ciphertextFileSize);
}
