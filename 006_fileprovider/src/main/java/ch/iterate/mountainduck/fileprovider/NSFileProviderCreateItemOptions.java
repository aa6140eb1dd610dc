/*
 * Bit flags for item creation options, combinable with bitwise OR.
 */
package ch.iterate.mountainduck.fileprovider;

public interface NSFileProviderCreateItemOptions {
    int NSFileProviderCreateItemMayAlreadyExist = 1 << 0;

    int NSFileProviderCreateItemDeletionConflicted = 1 << 1;
}
