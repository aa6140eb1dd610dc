/*
 * Creates a symbolic link on the server through the inherited symlink worker, then fills in the
 * link's attributes if the create call returned none. During cleanup it records the link, with its
 * target set, in the filesystem cache. The superclass receives the target only as an absolute path
 * string, so the target Path object is kept here for cleanup.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Symlink;
import ch.cyberduck.core.worker.CreateSymlinkWorker;

public class FilesystemSymlinkWorker extends CreateSymlinkWorker {

    private final FilesystemCache cache;
    private final Path target;

    public FilesystemSymlinkWorker(final FilesystemCache cache, final Path file, final Path target) {
        super(file, target.getAbsolute());
        this.cache = cache;
        this.target = target;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        // Fails with UnsupportedException before the superclass runs when the session offers no
        // Symlink feature, naming the protocol in the message.
        final Symlink symlink = session.getFeature(Symlink.class);
        if(null == symlink) {
            throw new UnsupportedException(String.format("%s feature not supported for %s",
                    Symlink.class.getName(), session.getHost().getProtocol()));
        }
        final Path target = super.run(session);
        // Empty attributes mean the create call reported nothing about the new link, so a separate
        // AttributesFinder lookup fills them in before the result is cached.
        if(PathAttributes.EMPTY.equals(target.attributes())) {
            target.withAttributes(session.getFeature(AttributesFinder.class).find(target));
        }
        return target;
    }

    @Override
    public void cleanup(final Path file) {
        // The target is set on the result before it is added to the cache, so the cached entry
        // carries it; superclass cleanup runs last.
        file.setSymlinkTarget(target);
        cache.add(this, file);
        super.cleanup(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemSymlinkWorker{");
        sb.append("target=").append(target);
        sb.append('}');
        return sb.toString();
    }
}
