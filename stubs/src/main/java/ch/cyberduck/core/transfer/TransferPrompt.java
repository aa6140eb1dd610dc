/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

/**
 * Asks the user what to do with existing files
 */
public interface TransferPrompt {
    TransferAction prompt(TransferItem file);
}
