/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dd.plist.NSDictionary;

/**
 * Reads a bookmark written by {@link Host#serialize(Serializer)}
 */
public class HostDictionary {
    private static final Logger log = LogManager.getLogger(HostDictionary.class.getName());

    /**
     * @return Null if the protocol of the bookmark is not known
     */
    public Host deserialize(final Object serialized) {
        final NSDictionary dict = PlistDeserializer.toDictionary(serialized);
        if(null == dict) {
            return null;
        }
        final PlistDeserializer reader = new PlistDeserializer(dict);
        final Protocol protocol = ProtocolFactory.get().forName(reader.stringForKey("Protocol"));
        if(null == protocol) {
            log.warn("Unknown protocol {} of bookmark {}", reader.stringForKey("Protocol"), dict);
            return null;
        }
        final String hostname = StringUtils.defaultString(reader.stringForKey("Hostname"), protocol.getDefaultHostname());
        final String port = reader.stringForKey("Port");
        final Host bookmark = StringUtils.isNotBlank(port) && StringUtils.isNumeric(port.trim()) ?
                new Host(protocol, hostname, Integer.parseInt(port.trim())) : new Host(protocol, hostname);
        final String uuid = reader.stringForKey("UUID");
        if(null != uuid) {
            bookmark.setUuid(uuid);
        }
        bookmark.setNickname(reader.stringForKey("Nickname"));
        final String username = reader.stringForKey("Username");
        if(null != username) {
            bookmark.getCredentials().setUsername(username);
        }
        if(reader.containsKey("Path")) {
            bookmark.setDefaultPath(reader.stringForKey("Path"));
        }
        final NSDictionary workdir = reader.objectForKey("Workdir");
        if(null != workdir) {
            final Path path = new PathDictionary().deserialize(workdir);
            if(null != path) {
                bookmark.setWorkdir(path);
            }
        }
        final String readonly = reader.stringForKey("Readonly");
        if(null != readonly) {
            bookmark.setReadonly(Boolean.parseBoolean(readonly));
        }
        final String timezone = reader.stringForKey("Timezone");
        if(null != timezone) {
            bookmark.setTimezone(TimeZone.getTimeZone(timezone));
        }
        final List<String> labels = reader.stringListForKey("Labels");
        if(null != labels) {
            bookmark.setLabels(new LinkedHashSet<>(labels));
        }
        final Map<String, String> custom = reader.mapForKey("Custom");
        if(null != custom) {
            bookmark.setCustom(custom);
        }
        return bookmark;
    }
}
