/*
 * Keeps raw byte values attached to a file handle of any type under a fixed set of keys, and
 * supplies helpers that turn those values into small property-list dictionaries and back. Each
 * key's string form is prefixed with the bundle identifier from preferences, so stored names are
 * namespaced. By default open returns the same instance, and close and destroy do nothing, unless
 * an implementation overrides them. The Key helpers write timestamps, permissions, type sets and
 * serialized paths, attributes and local files as dictionaries, and the matching to-methods read
 * them back, with fallbacks for null input.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.PermissionDictionary;
import ch.cyberduck.core.serializer.Serializer;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public interface MetadataStorage<File> {
    /**
     * Read from preferences once, when the interface is initialised, and used by every Key's
     * toString, so all stored names share one prefix.
     */
    String identifier = PreferencesFactory.get().getProperty("bundle.identifier");

    /**
     * Turns null into an empty dictionary so lookups such as toValue can call objectForKey and
     * simply get null back for a missing dictionary.
     */
    static NSDictionary wrap(final NSDictionary dict) {
        if(null == dict) {
            return new NSDictionary();
        }
        return dict;
    }

    default MetadataStorage<File> open() throws IOException {
        return this;
    }

    void set(File file, MetadataStorage.Key key, ByteBuffer value) throws IOException;

    ByteBuffer get(File file, MetadataStorage.Key key) throws IOException;

    void delete(File file, MetadataStorage.Key key) throws IOException;

    default void close() {

    }

    default void destroy() {

    }

    enum Key {
        version,
        shortening,
        type,
        metadata,
        placeholder,
        error,
        sync,
        skip,
        indexed,
        timestamp,
        errors,
        quota,
        delete,
        rename,
        write,
        write_pendingclose,
        setattr,
        symlinktarget,
        lockid,
        permission,
        modificationdate,
        creationdate,
        lastaccess,
        contents,
        workingset,
        fp_anchor_materialized,
        fp_anchor_pending,
        filename,
        itemidentifier,
        parent,
        cf_remote_delete,
        cf_remote_rename,
        cf_pending_setstate,
        cf_pending_cache_delete,
        cf_pending_cache_hydration,
        cf_pending_cache_truncate,
        cf_pending_update_placeholder;

        @Override
        public String toString() {
            // The version key, for example, becomes the identifier followed by ".version".
            return identifier + "." + this.name();
        }

        public NSDictionary toDictionary() {
            // Uses the current time in milliseconds since the epoch.
            return toDictionary(System.currentTimeMillis());
        }

        public NSDictionary toDictionary(final long timestamp) {
            // Stores the number as decimal text, so 42 becomes {"Timestamp": "42"}, which
            // toTimestamp parses back to 42.
            return toDictionary("Timestamp", String.valueOf(timestamp));
        }

        public NSDictionary toDictionary(final Permission permission) {
            final Serializer<NSDictionary> serializer = SerializerFactory.get();
            // The permission's own serialized dictionary is returned without an enclosing key,
            // which is the form toPermission reads.
            return (NSDictionary) permission.serialize(serializer);
        }

        public static NSDictionary toDictionary(final String key, final String value) {
            final NSDictionary dict = new NSDictionary();
            dict.put(key, value);
            return dict;
        }

        public NSDictionary toDictionary(final EnumSet<AbstractPath.Type> type) {
            final NSDictionary dict = new NSDictionary();
            // String.valueOf on an EnumSet gives bracketed, comma-and-space separated names, the
            // text that toType takes apart again.
            dict.put("Type", String.valueOf(type));
            return dict;
        }

        public NSDictionary toDictionary(final Path file) {
            return this.toDictionary(file, file.attributes());
        }

        /**
         * Path and attributes sit under separate keys so they can be read back on their own.
         */
        public NSDictionary toDictionary(final Path file, final PathAttributes attr) {
            final NSDictionary dict = new NSDictionary();
            final Serializer<NSDictionary> serializer = SerializerFactory.get();
            dict.put("Path", (NSObject) file.serialize(serializer));
            dict.put("Attributes", (NSObject) attr.serialize(serializer));
            return dict;
        }

        public NSDictionary toDictionary(final Path file, final PathAttributes attr, final Local local) {
            final NSDictionary dict = this.toDictionary(file, attr);
            final Serializer<NSDictionary> serializer = SerializerFactory.get();
            dict.put("Local", (NSObject) local.serialize(serializer));
            return dict;
        }

        /**
         * Returns -1 when the dictionary is null or has no "Timestamp" entry; text that is not a
         * number makes Long.parseLong throw NumberFormatException.
         */
        public long toTimestamp(final NSDictionary dict) {
            final String value = toString("Timestamp", dict);
            if(null == value) {
                return -1;
            }
            return Long.parseLong(value);
        }

        public Permission toPermission(final NSDictionary dict) {
            // A null dictionary yields Permission.EMPTY rather than null.
            if(null == dict) {
                return Permission.EMPTY;
            }
            return new PermissionDictionary().deserialize(dict);
        }

        public EnumSet<AbstractPath.Type> toType(final NSDictionary dict) {
            if(null == dict) {
                return EnumSet.noneOf(AbstractPath.Type.class);
            }
            final EnumSet<AbstractPath.Type> type = EnumSet.noneOf(AbstractPath.Type.class);
            final Object typeObj = dict.objectForKey("Type");
            // Removes the brackets and splits on ", ", so text of the form "[a, b]" yields the
            // names a and b; an unknown name makes valueOf throw IllegalArgumentException.
            final String replace = StringUtils.replaceEach(typeObj.toString(), new String[]{"[", "]"}, new String[]{"", ""});
            for(String t : StringUtils.splitByWholeSeparator(replace, ", ")) {
                type.add(AbstractPath.Type.valueOf(t));
            }
            // Symbolic links are dropped from the result unless the "fs.symlink.enable" preference
            // is set.
            if(!PreferencesFactory.get().getBoolean("fs.symlink.enable")) {
                // Filter symbolic link type
                type.remove(AbstractPath.Type.symboliclink);
            }
            return type;
        }

        /**
         * Returns null when the dictionary is null or lacks the key; otherwise returns the stored
         * object's text form.
         */
        public static String toString(final String key, final NSDictionary dict) {
            final NSObject value = toValue(key, dict);
            if(value == null) {
                return null;
            }
            return value.toString();
        }

        private static NSObject toValue(final String key, final NSDictionary dict) {
            final NSObject value = wrap(dict).objectForKey(key);
            if(null == value) {
                return null;
            }
            return value;
        }
    }
}
