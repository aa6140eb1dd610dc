/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.PlistDeserializer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.dd.plist.NSDictionary;

/**
 * A connection profile: a protocol that takes its behaviour from a parent protocol (key Protocol) and overrides its
 * identifier (Vendor), name (Description), default host name, port and path, schemes and properties
 */
public class Profile extends Protocol {

    private final Protocol parent;
    private final PlistDeserializer dict;

    public Profile(final Protocol parent, final NSDictionary dict) {
        this.parent = parent;
        this.dict = new PlistDeserializer(dict);
    }

    @Override
    public String getIdentifier() {
        return StringUtils.defaultIfBlank(dict.stringForKey("Vendor"), parent.getIdentifier());
    }

    @Override
    public Type getType() {
        return parent.getType();
    }

    @Override
    public Scheme getScheme() {
        return parent.getScheme();
    }

    @Override
    public String getName() {
        return StringUtils.defaultIfBlank(dict.stringForKey("Description"), parent.getName());
    }

    @Override
    public String[] getSchemes() {
        final List<String> schemes = dict.stringListForKey("Schemes");
        if(null == schemes || schemes.isEmpty()) {
            return parent.getSchemes();
        }
        return schemes.toArray(new String[0]);
    }

    @Override
    public String getDefaultHostname() {
        return StringUtils.defaultIfBlank(dict.stringForKey("Default Hostname"), parent.getDefaultHostname());
    }

    @Override
    public int getDefaultPort() {
        final String port = dict.stringForKey("Default Port");
        if(StringUtils.isNumeric(StringUtils.trim(port)) && StringUtils.isNotBlank(port)) {
            return Integer.parseInt(port.trim());
        }
        return parent.getDefaultPort();
    }

    @Override
    public String getDefaultPath() {
        return StringUtils.defaultIfBlank(dict.stringForKey("Default Path"), parent.getDefaultPath());
    }

    @Override
    public Case getCaseSensitivity() {
        return parent.getCaseSensitivity();
    }

    @Override
    public VersioningMode getVersioningMode() {
        return parent.getVersioningMode();
    }

    @Override
    public Statefulness getStatefulness() {
        return parent.getStatefulness();
    }

    @Override
    public DirectoryTimestamp getDirectoryTimestamp() {
        return parent.getDirectoryTimestamp();
    }

    @Override
    public Comparator<String> getListComparator() {
        return parent.getListComparator();
    }

    @Override
    public <T> T getFeature(final Class<T> type) {
        return parent.getFeature(type);
    }

    /**
     * @return Properties given as dictionary, or as list of key=value strings, over those of the parent
     */
    @Override
    public Map<String, String> getProperties() {
        final Map<String, String> properties = new HashMap<>(parent.getProperties());
        final Map<String, String> map = dict.mapForKey("Properties");
        if(null != map) {
            properties.putAll(map);
        }
        else {
            final List<String> list = dict.stringListForKey("Properties");
            if(null != list) {
                for(String entry : list) {
                    properties.put(StringUtils.substringBefore(entry, "="), StringUtils.substringAfter(entry, "="));
                }
            }
        }
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public String icon() {
        return parent.icon();
    }

    @Override
    public boolean isEnabled() {
        return parent.isEnabled();
    }

    @Override
    public Session<?> createSession(final Host host) {
        return parent.createSession(host);
    }
}
