/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Host;

import com.dd.plist.NSDictionary;

/**
 * Reads a bookmark file
 */
public class HostPlistReader extends PlistReader<Host> {

    @Override
    protected Host deserialize(final NSDictionary dict) {
        return new HostDictionary().deserialize(dict);
    }
}
