/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

/**
 * Options chosen when starting a transfer
 */
public class TransferOptions {
    /**
     * Continue partial transfers
     */
    public boolean resumeRequested = false;
    /**
     * Transfer again files already transferred
     */
    public boolean reloadRequested = false;

    public TransferOptions resume(final boolean resume) {
        this.resumeRequested = resume;
        return this;
    }

    public TransferOptions reload(final boolean reload) {
        this.reloadRequested = reload;
        return this;
    }
}
