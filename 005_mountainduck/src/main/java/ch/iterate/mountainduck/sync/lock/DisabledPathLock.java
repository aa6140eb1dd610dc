package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;

/**
 * Lock that never blocks: every acquire succeeds and release and clear have nothing to undo.
 */
public class DisabledPathLock implements PathLock<Boolean> {
    @Override
    public Boolean acquire(final Path file, final PathLock.Option option) {
        return true;
    }

    @Override
    public void release(Path file) {
    }

    @Override
    public void clear() {
    }
}
