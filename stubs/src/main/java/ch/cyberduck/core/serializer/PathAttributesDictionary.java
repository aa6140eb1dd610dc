/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.io.Checksum;

import java.util.Map;

import com.dd.plist.NSDictionary;

/**
 * Reads attributes written by {@link PathAttributes#serialize(Serializer)}
 */
public class PathAttributesDictionary {

    /**
     * @return Attributes; empty attributes for a missing dictionary
     */
    public PathAttributes deserialize(final Object serialized) {
        final PathAttributes attributes = new PathAttributes();
        final NSDictionary dict = PlistDeserializer.toDictionary(serialized);
        if(null == dict) {
            return attributes;
        }
        final PlistDeserializer reader = new PlistDeserializer(dict);
        final String size = reader.stringForKey("Size");
        if(null != size) {
            attributes.setSize(toLong(size));
        }
        final String modified = reader.stringForKey("Modification Date");
        if(null != modified) {
            attributes.setModificationDate(toLong(modified));
        }
        final String created = reader.stringForKey("Creation Date");
        if(null != created) {
            attributes.setCreationDate(toLong(created));
        }
        final String accessed = reader.stringForKey("Access Date");
        if(null != accessed) {
            attributes.setAccessedDate(toLong(accessed));
        }
        final NSDictionary permission = reader.objectForKey("Permission");
        if(null != permission) {
            attributes.setPermission(new PermissionDictionary().deserialize(permission));
        }
        final String checksum = reader.stringForKey("Checksum");
        if(null != checksum) {
            attributes.setChecksum(Checksum.parse(checksum));
        }
        attributes.setETag(reader.stringForKey("ETag"));
        attributes.setVersionId(reader.stringForKey("Version"));
        attributes.setFileId(reader.stringForKey("File Id"));
        attributes.setLockId(reader.stringForKey("Lock Id"));
        final String revision = reader.stringForKey("Revision");
        if(null != revision) {
            attributes.setRevision(toLong(revision));
        }
        attributes.setDuplicate(Boolean.parseBoolean(reader.stringForKey("Duplicate")));
        attributes.setTrashed(Boolean.parseBoolean(reader.stringForKey("Trashed")));
        attributes.setDisplayname(reader.stringForKey("Display Name"));
        attributes.setRegion(reader.stringForKey("Region"));
        attributes.setStorageClass(reader.stringForKey("Storage Class"));
        final Map<String, String> custom = reader.mapForKey("Custom");
        if(null != custom) {
            attributes.setCustom(custom);
        }
        final Map<String, String> metadata = reader.mapForKey("Metadata");
        if(null != metadata) {
            attributes.setMetadata(metadata);
        }
        return attributes;
    }

    private static long toLong(final String value) {
        try {
            return Long.parseLong(value.trim());
        }
        catch(NumberFormatException e) {
            return -1L;
        }
    }
}
