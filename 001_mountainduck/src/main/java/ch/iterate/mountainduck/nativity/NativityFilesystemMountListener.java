/*
 * Reacts to mount registry events by connecting or disconnecting the nativity service, but only
 * for filesystems in online or selective mode. When connect reports disconnected, the callback's
 * prompt is invoked; the one-argument constructor supplies a callback that does nothing.
 * LocalAccessDeniedException from the service is logged, not rethrown, so a failing extension does
 * not interrupt handling of the mount or unmount event.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NativityFilesystemMountListener implements FilesystemMountRegistry.Listener {
    private static final Logger log = LogManager.getLogger(NativityFilesystemMountListener.class.getName());

    private final NativityService nativity;

    private final Callback callback;

    public NativityFilesystemMountListener(final NativityService nativity) {
        this(nativity,
                new Callback() {
                    @Override
                    public void prompt() {
                    }
                });
    }

    public NativityFilesystemMountListener(final NativityService nativity, final Callback callback) {
        this.nativity = nativity;
        this.callback = callback;
    }

    @Override
    public void mounted(Filesystem fs) {
        switch(fs.getMode()) {
            case online:
            case selective:
                try {
                    // The returned state mirrors the socket at call time: disconnected means the
                    // extension has not opened its socket yet.
                    switch(nativity.connect(fs)) {
                        case connected:
                            log.info("Successfully connected with extension");
                            break;
                        case disconnected:
                            log.warn("No connection from extension");
                            // Runs on every qualifying mount while the extension has not
                            // connected, so the callback can be called more than once.
                            callback.prompt();
                            break;
                    }
                }
                catch(LocalAccessDeniedException e) {
                    log.error("Failure {} initializing nativity integration for filesystem {}", e, fs);
                }
                break;
        }
    }

    @Override
    public void unmounted(Filesystem fs) {
        switch(fs.getMode()) {
            case online:
            case selective:
                try {
                    log.warn("Disconnect nativity for filesystem {}", fs);
                    nativity.disconnect(fs);
                }
                catch(LocalAccessDeniedException e) {
                    // The failure is only logged, so unmount handling continues.
                    log.warn(e.getMessage());
                }
                break;
        }
    }

    public interface Callback {
        /**
         * Called when a mount succeeds but the extension has not connected.
         */
        void prompt();
    }
}
