/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Permission;

import com.dd.plist.NSDictionary;

/**
 * Reads a permission written by {@link Permission#serialize(Serializer)}: the mode as octal string under Mask
 */
public class PermissionDictionary {

    /**
     * @return {@link Permission#EMPTY} when there is no valid mask
     */
    public Permission deserialize(final Object serialized) {
        final NSDictionary dict = PlistDeserializer.toDictionary(serialized);
        if(null == dict) {
            return Permission.EMPTY;
        }
        final String mask = new PlistDeserializer(dict).stringForKey("Mask");
        if(null == mask) {
            return Permission.EMPTY;
        }
        try {
            return new Permission(Integer.parseInt(mask.trim(), 8));
        }
        catch(NumberFormatException e) {
            return Permission.EMPTY;
        }
    }
}
