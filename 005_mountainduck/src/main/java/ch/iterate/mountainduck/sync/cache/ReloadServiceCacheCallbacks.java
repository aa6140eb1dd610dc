/*
 * Wraps cache callbacks so that each change to an item, once the wrapped operation has finished,
 * is also announced to a ReloadService for the item's parent directory, at the location
 * MountResolver gives for that directory. Operations that report success as a boolean notify only
 * on true, deletes notify once for each removed path, and materialize and invalidate notify after
 * delegating.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReloadServiceCacheCallbacks extends ProxyCacheCallbacks {
    private static final Logger log = LogManager.getLogger(ReloadServiceCacheCallbacks.class.getName());

    private final CacheCallbacks proxy;
    private final MountResolver mount;
    private final ReloadService reload;

    public ReloadServiceCacheCallbacks(final CacheCallbacks proxy, final MountResolver mount, final ReloadService reload) {
        super(proxy);
        this.proxy = proxy;
        this.mount = mount;
        this.reload = reload;
    }

    /**
     * Always reports against the parent directory with a one-entry change map, e.g. deleting /a/b
     * reloads /a with {/a/b: deleted}.
     */
    private void reload(final Path file, final ReloadService.Change change) {
        log.info("Signal provider for change {} in {}", change, file);
        final Path directory = file.getParent();
        reload.reload(directory, mount.resolve(directory),
                Collections.singletonMap(file, change));
    }

    @Override
    public void materialize(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        proxy.materialize(file, temporary, destination);
        this.reload(file, ReloadService.Change.added);
    }

    @Override
    public void materialize(final Path file, final MarkerBuffer buffer, final Local destination) throws BackgroundException {
        proxy.materialize(file, buffer, destination);
        this.reload(file, ReloadService.Change.added);
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        if(super.setattr(file, attributes, prune)) {
            this.reload(file, ReloadService.Change.changed);
            return true;
        }
        return false;
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        // Uses the current time as the deletion timestamp.
        return this.delete(System.currentTimeMillis(), file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // Deleted paths may include descendants, and each gets its own notification in its own
        // parent.
        final Set<Path> deleted = super.delete(timestamp, file);
        for(Path f : deleted) {
            this.reload(f, ReloadService.Change.deleted);
        }
        return deleted;
    }

    @Override
    public void invalidate(final Path file) {
        // A plain invalidation counts as a change.
        this.invalidate(file, ReloadService.Change.changed);
    }

    @Override
    public void invalidate(final Path file, final ReloadService.Change change) {
        // The given change type is forwarded to the wrapped callbacks and also reported.
        proxy.invalidate(file, change);
        this.reload(file, change);
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        if(super.placeholder(file, attr)) {
            this.reload(file, ReloadService.Change.added);
            return true;
        }
        return false;
    }

    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        // The target is announced as added before the source is reported as renamed, each in its
        // own parent directory.
        if(super.rename(file, target)) {
            this.reload(target, ReloadService.Change.added);
            this.reload(file, ReloadService.Change.renamed);
            return true;
        }
        return false;
    }
}
