/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Saved passwords, by service and account name
 */
public interface HostPasswordStore {

    /**
     * @return Saved password or null
     */
    String getPassword(String serviceName, String accountName);

    void addPassword(String serviceName, String accountName, String password);

    /**
     * @return Saved login password for the bookmark's host and user, or null
     */
    String findLoginPassword(Host bookmark);

    /**
     * Save the login password of the bookmark's credentials
     */
    void save(Host bookmark);
}
