/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Profile;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dd.plist.NSDictionary;

/**
 * Reads a connection profile file; null if its parent protocol is not registered
 */
public class ProfilePlistReader extends PlistReader<Protocol> {
    private static final Logger log = LogManager.getLogger(ProfilePlistReader.class.getName());

    @Override
    protected Protocol deserialize(final NSDictionary dict) {
        final String identifier = new PlistDeserializer(dict).stringForKey("Protocol");
        final Protocol parent = ProtocolFactory.get().forName(identifier);
        if(null == parent) {
            log.warn("Unknown protocol {} in profile", identifier);
            return null;
        }
        return new Profile(parent, dict);
    }
}
