package ch.iterate.mountainduck.fileprovider;

/**
 * Bit flags passed with a modify request.
 */
public interface NSFileProviderModifyItemOptions {
    /**
     * Set if the item to modify might already exist on the server.
     */
    static int NSFileProviderModifyItemMayAlreadyExist = 1 << 0;
}
