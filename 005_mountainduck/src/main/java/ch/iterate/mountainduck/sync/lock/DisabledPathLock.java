/*
 * A no-op PathLock in which acquire and release report success without locking anything, clear
 * does nothing, and blocking returns this same instance.
 */
package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;

public class DisabledPathLock implements PathLock<Boolean> {
    @Override
    public Boolean acquire(final Path file, final PathLock.Option option) {
        return true;
    }

    @Override
    public boolean release(Path file) {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public PathLock<Boolean> blocking() {
        return this;
    }
}
