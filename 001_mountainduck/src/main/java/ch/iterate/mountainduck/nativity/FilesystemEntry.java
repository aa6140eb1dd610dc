package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

/**
 * A file selected in the mounted volume together with the remote path it maps to.
 */
public final class FilesystemEntry {
    /**
     * Both fields are set once and never checked for null; toString then prints "null" for a
     * missing one.
     */
    public final Local local;
    public final Path remote;

    public FilesystemEntry(final Local local, final Path remote) {
        this.local = local;
        this.remote = remote;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemEntry{");
        sb.append("local=").append(local);
        sb.append(", remote=").append(remote);
        sb.append('}');
        return sb.toString();
    }
}
