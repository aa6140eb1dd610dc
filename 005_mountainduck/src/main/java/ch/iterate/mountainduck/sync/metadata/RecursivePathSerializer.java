/*
 * Turns a Path into a nested dictionary and back again. serialize stores the type, name, absolute
 * path and attributes, and it recurses into the parent chain and the symlink target. deserialize
 * rebuilds the path from those keys and prefers Name with its Parent chain over Remote. It returns
 * null and logs an error when the type, the attributes, or both the name and the remote path are
 * missing.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.serializer.PathDictionary;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RecursivePathSerializer {
    private static final Logger log = Logger.getLogger(RecursivePathSerializer.class.getName());

    public NSDictionary serialize(final Path file) {
        final NSDictionary dict = new NSDictionary();
        dict.put("Type", String.valueOf(file.getType()));
        if(!file.isRoot()) {
            // Recurses until the root, which gets no Parent, so /a/b nests as b, then a, then the
            // root.
            dict.put("Parent", this.serialize(file.getParent()));
        }
        dict.put("Name", file.getName());
        dict.put("Remote", file.getAbsolute());
        if(file.getSymlinkTarget() != null) {
            dict.put("Symbolic Link", this.serialize(file.getSymlinkTarget()));
        }
        dict.put("Attributes", (NSObject) file.attributes().serialize(SerializerFactory.get()));
        return dict;
    }

    public <T> Path deserialize(final NSDictionary dict) {
        final EnumSet<AbstractPath.Type> type = EnumSet.noneOf(AbstractPath.Type.class);
        if(!dict.containsKey("Type")) {
            log.error(String.format("Missing type in dictionary %s", dict));
            return null;
        }
        final String typeObj = dict.objectForKey("Type").toString();
        // The type set's string form is stripped of brackets and split on comma-space, so "[x, y]"
        // yields the constants x and y; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        for(String t : StringUtils.splitByWholeSeparator(StringUtils.replaceEach(typeObj, new String[]{"[", "]"}, new String[]{"", ""}), ", ")) {
            type.add(AbstractPath.Type.valueOf(t));
        }
        // A stored "[]" splits into nothing, so it ends here.
        if(type.isEmpty()) {
            log.error(String.format("Empty type in dictionary %s", dict));
            return null;
        }
        if(!dict.containsKey("Attributes")) {
            log.error(String.format("Missing attributes in dictionary %s", dict));
            return null;
        }
        final PathAttributes attributes = new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes"));
        final Path path;
        // Name takes precedence over Remote; when a Parent exists, the path is rebuilt by
        // deserializing that parent recursively.
        if(dict.containsKey("Name")) {
            final String name = dict.objectForKey("Name").toString();
            if(null == name) {
                log.error(String.format("Missing name in dictionary %s", dict));
                return null;
            }
            if(dict.containsKey("Parent")) {
                final Path parent = this.deserialize((NSDictionary) dict.objectForKey("Parent"));
                path = new Path(parent, name, type, attributes);
            }
            else {
                path = new Path(name, type, attributes);
            }
        }
        else if(dict.containsKey("Remote")) {
            // Used only when Name is absent; the whole absolute path string is handed to the Path
            // constructor.
            path = new Path(dict.objectForKey("Remote").toString(), type, attributes);
        }
        else {
            log.error(String.format("Missing remote in dictionary %s", dict));
            return null;
        }
        // The link target is read with PathDictionary, not with this class's recursive format.
        final Object symlinkObj = dict.objectForKey("Symbolic Link");
        if(symlinkObj != null) {
            path.setSymlinkTarget(new PathDictionary().deserialize(symlinkObj));
        }
        return path;

    }
}
