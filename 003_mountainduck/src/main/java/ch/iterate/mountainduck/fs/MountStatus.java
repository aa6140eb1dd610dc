package ch.iterate.mountainduck.fs;

/**
 * Gives the current state of a filesystem mount.
 */
public interface MountStatus {
    /**
     * Query mount state.
     *
     * @return Current mount state
     */
    Filesystem.State getMountStatus();
}
