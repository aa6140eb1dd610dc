/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The password keychain. Headless on this machine: passwords are kept in memory for the run.
 */
public final class PasswordStoreFactory {

    private static final Map<String, String> passwords = new ConcurrentHashMap<>();

    private static final HostPasswordStore store = new HostPasswordStore() {
        private String key(final String serviceName, final String accountName) {
            return String.format("%s\u0000%s", serviceName, accountName);
        }

        @Override
        public String getPassword(final String serviceName, final String accountName) {
            return passwords.get(this.key(serviceName, accountName));
        }

        @Override
        public void addPassword(final String serviceName, final String accountName, final String password) {
            if(null == password) {
                passwords.remove(this.key(serviceName, accountName));
            }
            else {
                passwords.put(this.key(serviceName, accountName), password);
            }
        }

        private String service(final Host bookmark) {
            return String.format("%s://%s:%d", null == bookmark.getProtocol() ? StringUtils.EMPTY : bookmark.getProtocol().getName(),
                    StringUtils.defaultString(bookmark.getHostname()), bookmark.getPort());
        }

        @Override
        public String findLoginPassword(final Host bookmark) {
            if(null == bookmark.getCredentials()) {
                return null;
            }
            return this.getPassword(this.service(bookmark), bookmark.getCredentials().getUsername());
        }

        @Override
        public void save(final Host bookmark) {
            if(null == bookmark.getCredentials()) {
                return;
            }
            this.addPassword(this.service(bookmark), bookmark.getCredentials().getUsername(), bookmark.getCredentials().getPassword());
        }
    };

    private PasswordStoreFactory() {
    }

    public static HostPasswordStore get() {
        return store;
    }
}
