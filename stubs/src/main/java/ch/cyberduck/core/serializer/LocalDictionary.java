/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

import com.dd.plist.NSDictionary;

/**
 * Reads a local file written by {@link Local#serialize(Serializer)}
 */
public class LocalDictionary {

    /**
     * @return Null if the dictionary has no path
     */
    public Local deserialize(final Object serialized) {
        final NSDictionary dict = PlistDeserializer.toDictionary(serialized);
        if(null == dict) {
            return null;
        }
        final PlistDeserializer reader = new PlistDeserializer(dict);
        final String path = reader.stringForKey("Path");
        if(null == path) {
            return null;
        }
        final Local file = LocalFactory.get(path);
        final String bookmark = reader.stringForKey("Bookmark");
        if(null != bookmark) {
            file.setBookmark(bookmark);
        }
        return file;
    }
}
