/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Objects;

/**
 * Username and password for a login, and whether to save them.
 */
public class Credentials {

    private String user;
    private String password;
    private boolean saved;

    public Credentials() {
    }

    public Credentials(final String user) {
        this.user = user;
    }

    public Credentials(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    public String getUsername() {
        return user;
    }

    public void setUsername(final String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @return True if the credentials should be saved in the password store
     */
    public boolean isSaved() {
        return saved;
    }

    public void setSaved(final boolean saved) {
        this.saved = saved;
    }

    public Credentials withSaved(final boolean saved) {
        this.saved = saved;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Credentials)) {
            return false;
        }
        final Credentials that = (Credentials) o;
        return Objects.equals(user, that.user) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, password);
    }

    @Override
    public String toString() {
        return "Credentials{user='" + user + "'}";
    }
}
