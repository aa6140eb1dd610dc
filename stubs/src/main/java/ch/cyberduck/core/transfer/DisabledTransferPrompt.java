/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

/**
 * Never asks; existing files are replaced
 */
public class DisabledTransferPrompt implements TransferPrompt {
    @Override
    public TransferAction prompt(final TransferItem file) {
        return TransferAction.overwrite;
    }
}
