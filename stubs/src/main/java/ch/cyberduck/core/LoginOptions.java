/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Options shown in a login prompt
 */
public class LoginOptions {

    /**
     * Offer to save the credentials
     */
    public boolean save = true;
}
