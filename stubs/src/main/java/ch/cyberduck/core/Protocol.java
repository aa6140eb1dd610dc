/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

/**
 * Connection protocol of a bookmark. Subclasses give the identifier, type and scheme and create the sessions.
 */
public abstract class Protocol implements Comparable<Protocol> {

    /**
     * Case sensitivity of filenames on the server
     */
    public enum Case {
        sensitive,
        insensitive
    }

    public enum Type {
        ftp,
        sftp,
        s3,
        dav,
        irods,
        dracoon,
        ctera,
        file
    }

    /**
     * Whether the server keeps state per connection, such as a working directory
     */
    public enum Statefulness {
        stateful,
        stateless
    }

    /**
     * How previous versions of files are kept
     */
    public enum VersioningMode {
        /**
         * No versions
         */
        none,
        /**
         * Versions kept by the server
         */
        storage,
        /**
         * Versions saved by the client in a hidden folder
         */
        custom
    }

    /**
     * Whether modification dates of folders change when their contents change
     */
    public enum DirectoryTimestamp {
        implicit,
        explicit
    }

    /**
     * @return Unique identifier
     */
    public abstract String getIdentifier();

    public abstract Type getType();

    public abstract Scheme getScheme();

    /**
     * @return Name shown to the user
     */
    public String getName() {
        return this.getIdentifier();
    }

    /**
     * @return URL schemes handled
     */
    public String[] getSchemes() {
        return new String[]{this.getScheme().name()};
    }

    public String getDefaultHostname() {
        return "localhost";
    }

    public int getDefaultPort() {
        // Any scheme not listed here, such as ftps, falls to the default and gives -1 in this
        // stub, unlike the core library, where the ftps scheme gives port 21.
        switch(this.getScheme()) {
            case ftp:
                return 21;
            case sftp:
                return 22;
            case http:
            case dav:
                return 80;
            case https:
            case davs:
            case s3:
                return 443;
            default:
                return -1;
        }
    }

    /**
     * @return Path to open after login or null
     */
    public String getDefaultPath() {
        return null;
    }

    public Case getCaseSensitivity() {
        return Case.sensitive;
    }

    public VersioningMode getVersioningMode() {
        return VersioningMode.none;
    }

    public Statefulness getStatefulness() {
        return Statefulness.stateless;
    }

    public DirectoryTimestamp getDirectoryTimestamp() {
        return DirectoryTimestamp.implicit;
    }

    /**
     * @return Order in which the server lists files. Default makes no assumption about the order.
     */
    public Comparator<String> getListComparator() {
        return new NullComparator<>();
    }

    /**
     * @return Feature implementation the protocol provides without a session or null
     */
    public <T> T getFeature(final Class<T> type) {
        return null;
    }

    /**
     * @return Additional properties of the protocol
     */
    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }

    /**
     * @return Name of the icon image
     */
    public String icon() {
        return this.getIdentifier();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * @param host Bookmark
     * @return New unconnected session for the bookmark
     */
    public abstract Session<?> createSession(Host host);

    @Override
    public int compareTo(final Protocol o) {
        return this.getIdentifier().compareTo(o.getIdentifier());
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Protocol)) {
            return false;
        }
        return Objects.equals(this.getIdentifier(), ((Protocol) o).getIdentifier());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getIdentifier());
    }

    @Override
    public String toString() {
        return this.getIdentifier();
    }
}
