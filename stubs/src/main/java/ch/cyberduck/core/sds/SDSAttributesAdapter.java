/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds;

import ch.cyberduck.core.PathAttributes;

/**
 * Reads DRACOON specific values from file attributes
 */
public final class SDSAttributesAdapter {

    /**
     * Custom attribute marking a file of an encrypted room
     */
    public static final String KEY_ENCRYPTED = "encrypted";

    private SDSAttributesAdapter() {
    }

    /**
     * @return True when the file is in an encrypted room
     */
    public static boolean isEncrypted(final PathAttributes attributes) {
        return Boolean.parseBoolean(attributes.getCustom().get(KEY_ENCRYPTED));
    }
}
