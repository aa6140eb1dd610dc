/*
 * Forwards each method unchanged to the wrapped FilesystemDirectoryGenerations and returns its
 * result, with no state or behaviour of its own. A subclass can override single methods and leave
 * the rest delegated.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class DelegatingFilesystemDirectoryGenerations implements FilesystemDirectoryGenerations {

    private final FilesystemDirectoryGenerations proxy;

    public DelegatingFilesystemDirectoryGenerations(final FilesystemDirectoryGenerations proxy) {
        this.proxy = proxy;
    }

    @Override
    public Long get(final Path directory) {
        return proxy.get(directory);
    }

    @Override
    public Long increment(final Path directory) {
        return proxy.increment(directory);
    }

    @Override
    public void clear() {
        proxy.clear();
    }

    @Override
    public void remove(final Path directory) {
        proxy.remove(directory);
    }
}
