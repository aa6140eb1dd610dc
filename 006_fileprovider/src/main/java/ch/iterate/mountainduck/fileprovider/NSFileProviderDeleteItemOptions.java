/*
 * Single bit flag for deletion options, meant for an options bitmask.
 */
package ch.iterate.mountainduck.fileprovider;

public interface NSFileProviderDeleteItemOptions {
    int NSFileProviderDeleteItemRecursive = 1 << 0;
}
