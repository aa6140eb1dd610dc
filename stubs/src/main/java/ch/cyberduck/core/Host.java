/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.Serializable;
import ch.cyberduck.core.serializer.Serializer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Bookmark: protocol, server, login and options of a connection. Bookmarks are equal when their identifiers are
 * equal.
 */
public class Host implements Serializable {

    private Protocol protocol;
    private String hostname;
    private int port;
    private Credentials credentials = new Credentials();
    private String uuid;
    private String nickname;
    private String defaultpath;
    private Path workdir;
    private Boolean readonly;
    private TimeZone timezone;
    private Map<String, String> custom = new HashMap<>();
    private Set<String> labels = new LinkedHashSet<>();

    public Host(final Protocol protocol) {
        this(protocol, protocol.getDefaultHostname());
    }

    public Host(final Protocol protocol, final String hostname) {
        this(protocol, hostname, protocol.getDefaultPort());
    }

    public Host(final Protocol protocol, final String hostname, final int port) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.defaultpath = protocol.getDefaultPath();
    }

    /**
     * Copy with the same identifier
     */
    public Host(final Host copy) {
        this.protocol = copy.protocol;
        this.hostname = copy.hostname;
        this.port = copy.port;
        this.credentials = new Credentials(copy.credentials.getUsername(), copy.credentials.getPassword())
                .withSaved(copy.credentials.isSaved());
        this.uuid = copy.uuid;
        this.nickname = copy.nickname;
        this.defaultpath = copy.defaultpath;
        this.workdir = copy.workdir;
        this.readonly = copy.readonly;
        this.timezone = copy.timezone;
        this.custom = new HashMap<>(copy.custom);
        this.labels = new LinkedHashSet<>(copy.labels);
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(final Protocol protocol) {
        this.protocol = protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return This
     */
    public Host setCredentials(final Credentials credentials) {
        this.credentials = null == credentials ? new Credentials() : credentials;
        return this;
    }

    public Host withCredentials(final Credentials credentials) {
        return this.setCredentials(credentials);
    }

    /**
     * @return Identifier, a new one is made when none is set
     */
    public synchronized String getUuid() {
        if(null == uuid) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    /**
     * @param uuid Identifier or null to have a new one made
     */
    public synchronized void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    /**
     * @return Path to open after login or null
     */
    public String getDefaultPath() {
        return defaultpath;
    }

    public void setDefaultPath(final String defaultpath) {
        this.defaultpath = defaultpath;
    }

    /**
     * @return Working directory of the last connection or null
     */
    public Path getWorkdir() {
        return workdir;
    }

    public void setWorkdir(final Path workdir) {
        this.workdir = workdir;
    }

    /**
     * @return True if mounted read only, null if not set
     */
    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(final Boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * @return Time zone of the server or null for the default
     */
    public TimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(final TimeZone timezone) {
        this.timezone = timezone;
    }

    /**
     * @return Properties overriding settings for this bookmark
     */
    public Map<String, String> getCustom() {
        return custom;
    }

    public void setCustom(final Map<String, String> custom) {
        this.custom = null == custom ? new HashMap<>() : new HashMap<>(custom);
    }

    /**
     * @return Labels to group bookmarks
     */
    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(final Set<String> labels) {
        this.labels = null == labels ? new LinkedHashSet<>() : new LinkedHashSet<>(labels);
    }

    /**
     * @return Value of the bookmark property or null
     */
    public String getProperty(final String key) {
        return custom.get(key);
    }

    /**
     * @param value Value or null to remove the property
     */
    public void setProperty(final String key, final String value) {
        if(null == value) {
            custom.remove(key);
        }
        else {
            custom.put(key, value);
        }
    }

    @Override
    public <T> Object serialize(final Serializer<T> dict) {
        // Only these keys are written in this stub. The library's Host also serializes settings
        // this stub has no fields for, such as the encoding and the comment.
        dict.setStringForKey(protocol.getIdentifier(), "Protocol");
        dict.setStringForKey(this.getUuid(), "UUID");
        dict.setStringForKey(nickname, "Nickname");
        dict.setStringForKey(hostname, "Hostname");
        dict.setStringForKey(String.valueOf(port), "Port");
        dict.setStringForKey(credentials.getUsername(), "Username");
        dict.setStringForKey(defaultpath, "Path");
        if(null != workdir) {
            dict.setObjectForKey(workdir, "Workdir");
        }
        if(null != readonly) {
            dict.setStringForKey(String.valueOf(readonly), "Readonly");
        }
        if(null != timezone) {
            dict.setStringForKey(timezone.getID(), "Timezone");
        }
        if(!labels.isEmpty()) {
            dict.setStringListForKey(labels, "Labels");
        }
        if(!custom.isEmpty()) {
            dict.setMapForKey(custom, "Custom");
        }
        return dict.getSerialized();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Host)) {
            return false;
        }
        return this.getUuid().equals(((Host) o).getUuid());
    }

    @Override
    public int hashCode() {
        return this.getUuid().hashCode();
    }

    @Override
    public String toString() {
        return String.format("Host{protocol=%s, hostname='%s', port=%d, path='%s', uuid=%s}",
                null == protocol ? null : protocol.getIdentifier(), hostname, port, defaultpath, uuid);
    }
}
