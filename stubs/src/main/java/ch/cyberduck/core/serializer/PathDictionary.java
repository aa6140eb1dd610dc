/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dd.plist.NSDictionary;

/**
 * Reads a path written by {@link Path#serialize(Serializer)}: Type as in "[file, symboliclink]", Remote, Attributes,
 * Symbolic Link and Alias
 */
public class PathDictionary {
    private static final Logger log = LogManager.getLogger(PathDictionary.class.getName());

    /**
     * @return Null if the dictionary has no remote path
     */
    public Path deserialize(final Object serialized) {
        final NSDictionary dict = PlistDeserializer.toDictionary(serialized);
        if(null == dict) {
            return null;
        }
        final PlistDeserializer reader = new PlistDeserializer(dict);
        final String remote = reader.stringForKey("Remote");
        if(null == remote) {
            log.warn("Missing remote in dictionary {}", dict);
            return null;
        }
        final EnumSet<AbstractPath.Type> type = EnumSet.noneOf(AbstractPath.Type.class);
        final String types = reader.stringForKey("Type");
        if(null != types) {
            for(String t : StringUtils.split(StringUtils.replaceEach(types, new String[]{"[", "]"}, new String[]{"", ""}), ", ")) {
                try {
                    type.add(AbstractPath.Type.valueOf(t.trim()));
                }
                catch(IllegalArgumentException e) {
                    log.warn("Unknown type {} in dictionary {}", t, dict);
                }
            }
        }
        if(type.isEmpty()) {
            type.add(AbstractPath.Type.file);
        }
        final Path path = new Path(remote, type, new PathAttributesDictionary().deserialize(reader.objectForKey("Attributes")));
        final NSDictionary symlink = reader.objectForKey("Symbolic Link");
        if(null != symlink) {
            path.setSymlinkTarget(this.deserialize(symlink));
        }
        final String alias = reader.stringForKey("Alias");
        if(null != alias) {
            path.setAlias(alias);
        }
        return path;
    }
}
