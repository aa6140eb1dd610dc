/*
 * Turns a Path into a nested property-list dictionary and back. Each parent and symbolic link
 * target is written as its own nested dictionary, so the whole chain up to the root is stored.
 * Deserialising rebuilds parents recursively and returns null, with an error logged, when the type
 * is missing or empty, the attributes are missing, or neither a name nor a remote path is present.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecursivePathSerializer {
    private static final Logger log = LogManager.getLogger(RecursivePathSerializer.class.getName());

    public NSDictionary serialize(final Path file) {
        final NSDictionary dict = new NSDictionary();
        // The type set is written as bracketed list text, the same format that deserialize splits
        // apart.
        dict.put("Type", String.valueOf(file.getType()));
        if(!file.isRoot()) {
            // Recursion stops at the root, so a path two levels deep stores itself, then its
            // parent under "Parent", then the root under that parent's "Parent".
            dict.put("Parent", this.serialize(file.getParent()));
        }
        dict.put("Name", file.getName());
        dict.put("Remote", file.getAbsolute());
        if(file.getSymlinkTarget() != null) {
            dict.put("Symbolic Link", this.serialize(file.getSymlinkTarget()));
        }
        dict.put("Attributes", (NSObject) file.attributes().serialize(SerializerFactory.get()));
        if(file.getAlias() != null) {
            dict.put("Alias", file.getAlias());
        }
        return dict;
    }

    public Path deserialize(final NSDictionary dict) {
        final EnumSet<AbstractPath.Type> type = EnumSet.noneOf(AbstractPath.Type.class);
        if(!dict.containsKey("Type")) {
            log.error("Missing type in dictionary {}", dict);
            return null;
        }
        final Object typeObj = dict.objectForKey("Type");
        // Text of the form "[a, b]" loses its brackets and is split on ", " into the names a and
        // b; an unknown name makes valueOf throw IllegalArgumentException.
        final String replace = StringUtils.replaceEach(typeObj.toString(), new String[]{"[", "]"}, new String[]{"", ""});
        for(String t : StringUtils.splitByWholeSeparator(replace, ", ")) {
            type.add(AbstractPath.Type.valueOf(t));
        }
        // Stored text "[]" becomes an empty string, which splits into no names, so the set stays
        // empty and null is returned.
        if(type.isEmpty()) {
            log.error("Empty type in dictionary {}", dict);
            return null;
        }
        if(!dict.containsKey("Attributes")) {
            log.error("Missing attributes in dictionary {}", dict);
            return null;
        }
        final PathAttributes attributes = new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes"));
        final Path path;
        if(dict.containsKey("Name")) {
            final String name = dict.objectForKey("Name").toString();
            if(null == name) {
                log.error("Missing name in dictionary {}", dict);
                return null;
            }
            // A name takes precedence over "Remote"; with a name, the parent dictionary, when
            // present, is rebuilt recursively and the path is created beneath it.
            if(dict.containsKey("Parent")) {
                final Path parent = this.deserialize((NSDictionary) dict.objectForKey("Parent"));
                path = new Path(parent, name, type, attributes);
            }
            else {
                path = new Path(name, type, attributes);
            }
        }
        else if(dict.containsKey("Remote")) {
            // With no name, the stored absolute path alone is used to build the path.
            path = new Path(dict.objectForKey("Remote").toString(), type, attributes);
        }
        else {
            log.error("Missing remote in dictionary {}", dict);
            return null;
        }
        final Object symlinkObj = dict.objectForKey("Symbolic Link");
        if(symlinkObj != null) {
            // The symbolic link target is parsed by PathDictionary.
            path.setSymlinkTarget(new PathDictionary().deserialize(symlinkObj));
        }
        if(dict.containsKey("Alias")) {
            path.setAlias(dict.objectForKey("Alias").toString());
        }
        return path;
    }
}
