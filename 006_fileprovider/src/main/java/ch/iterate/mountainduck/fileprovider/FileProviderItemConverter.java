/*
 * Single-method contract turning a Path into the delegate's internal file provider item.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Path;

public interface FileProviderItemConverter {
    FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(Path file);
}
