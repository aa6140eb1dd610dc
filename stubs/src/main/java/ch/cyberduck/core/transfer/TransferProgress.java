/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

/**
 * Progress of a transfer for display
 */
public class TransferProgress {
    /**
     * Total bytes or -1
     */
    private final Long size;
    /**
     * Bytes done or -1
     */
    private final Long transferred;
    /**
     * Text shown to the user
     */
    private final String progress;
    /**
     * Bytes per second
     */
    private final Double speed;

    public TransferProgress(final Long size, final Long transferred, final String progress, final Double speed) {
        this.size = size;
        this.transferred = transferred;
        this.progress = progress;
        this.speed = speed;
    }

    public Long getTransferred() {
        return transferred;
    }

    public String getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return String.format("TransferProgress{size=%d, transferred=%d, progress='%s', speed=%s}", size, transferred, progress, speed);
    }
}
