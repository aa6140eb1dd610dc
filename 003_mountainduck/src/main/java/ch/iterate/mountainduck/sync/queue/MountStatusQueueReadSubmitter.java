/*
 * Checks the mount's status before a read is submitted. If the mount is closed, it throws
 * ConnectionCanceledException; otherwise it passes the read unchanged to the wrapped submitter.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.iterate.mountainduck.fs.FilesystemOperations;

/**
 * Verify status of mount before submitting read operation
 */
public class MountStatusQueueReadSubmitter extends ProxyQueueReadSubmitter {
    private final FilesystemOperations<?> mount;

    public MountStatusQueueReadSubmitter(final FilesystemOperations<?> mount, final QueueReadSubmitter proxy) {
        super(proxy);
        this.mount = mount;
    }

    @Override
    public boolean read(final Local local, final Path file) throws BackgroundException {
        this.verify();
        return super.read(local, file);
    }

    /**
     * Only the closed case is handled. The switch has no default, so any other status returns
     * normally and the read goes ahead.
     */
    private void verify() throws ConnectionCanceledException {
        switch(mount.getMountStatus()) {
            case closed:
                throw new ConnectionCanceledException();
        }
    }
}
