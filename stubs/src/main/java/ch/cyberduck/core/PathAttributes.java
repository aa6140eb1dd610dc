/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.serializer.Serializable;
import ch.cyberduck.core.serializer.Serializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Attributes of a remote file. Dates are milliseconds since the epoch, -1 when unknown.
 */
public class PathAttributes implements Attributes, Serializable {

    /**
     * Unknown attributes. Not to be modified.
     */
    public static final PathAttributes EMPTY = new PathAttributes();

    /**
     * Result of a malware scan of the file
     */
    public enum Verdict {
        clean,
        pending,
        malicious
    }

    private long size = -1L;
    private long modified = -1L;
    private long created = -1L;
    private long accessed = -1L;
    private Permission permission = Permission.EMPTY;
    private Acl acl = Acl.EMPTY;
    private Checksum checksum = Checksum.NONE;
    private String versionId;
    private String fileId;
    private String lockId;
    private String etag;
    private Long revision;
    private String region;
    private String storageClass;
    private String displayname;
    private boolean duplicate;
    private boolean trashed;
    private Verdict verdict;
    private Map<String, String> custom = Collections.emptyMap();
    private Map<String, String> metadata = Collections.emptyMap();
    private AttributedList<Path> versions = AttributedList.emptyList();

    public PathAttributes() {
    }

    /**
     * Copy of all values
     */
    public PathAttributes(final PathAttributes copy) {
        this.size = copy.size;
        this.modified = copy.modified;
        this.created = copy.created;
        this.accessed = copy.accessed;
        this.permission = copy.permission;
        this.acl = copy.acl;
        this.checksum = copy.checksum;
        this.versionId = copy.versionId;
        this.fileId = copy.fileId;
        this.lockId = copy.lockId;
        this.etag = copy.etag;
        this.revision = copy.revision;
        this.region = copy.region;
        this.storageClass = copy.storageClass;
        this.displayname = copy.displayname;
        this.duplicate = copy.duplicate;
        this.trashed = copy.trashed;
        this.verdict = copy.verdict;
        this.custom = copy.custom.isEmpty() ? Collections.emptyMap() : new HashMap<>(copy.custom);
        this.metadata = copy.metadata.isEmpty() ? Collections.emptyMap() : new HashMap<>(copy.metadata);
        this.versions = copy.versions;
    }

    @Override
    public long getSize() {
        return size;
    }

    public PathAttributes setSize(final long size) {
        this.size = size;
        return this;
    }

    @Override
    public long getModificationDate() {
        return modified;
    }

    public PathAttributes setModificationDate(final long millis) {
        this.modified = millis;
        return this;
    }

    public long getCreationDate() {
        return created;
    }

    public PathAttributes setCreationDate(final long millis) {
        this.created = millis;
        return this;
    }

    public long getAccessedDate() {
        return accessed;
    }

    public PathAttributes setAccessedDate(final long millis) {
        this.accessed = millis;
        return this;
    }

    public Permission getPermission() {
        return permission;
    }

    public PathAttributes setPermission(final Permission permission) {
        this.permission = permission;
        return this;
    }

    public Acl getAcl() {
        return acl;
    }

    public PathAttributes setAcl(final Acl acl) {
        this.acl = acl;
        return this;
    }

    public Checksum getChecksum() {
        return checksum;
    }

    public PathAttributes setChecksum(final Checksum checksum) {
        this.checksum = checksum;
        return this;
    }

    public String getVersionId() {
        return versionId;
    }

    public PathAttributes setVersionId(final String versionId) {
        this.versionId = versionId;
        return this;
    }

    public String getFileId() {
        return fileId;
    }

    public PathAttributes setFileId(final String fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getLockId() {
        return lockId;
    }

    /**
     * @return This, for chaining
     */
    public PathAttributes setLockId(final String lockId) {
        this.lockId = lockId;
        return this;
    }

    public String getETag() {
        return etag;
    }

    public PathAttributes setETag(final String etag) {
        this.etag = etag;
        return this;
    }

    public Long getRevision() {
        return revision;
    }

    public PathAttributes setRevision(final Long revision) {
        this.revision = revision;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public PathAttributes setRegion(final String region) {
        this.region = region;
        return this;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public PathAttributes setStorageClass(final String storageClass) {
        this.storageClass = storageClass;
        return this;
    }

    public String getDisplayname() {
        return displayname;
    }

    public PathAttributes setDisplayname(final String displayname) {
        this.displayname = displayname;
        return this;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public PathAttributes setDuplicate(final boolean duplicate) {
        this.duplicate = duplicate;
        return this;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public PathAttributes setTrashed(final boolean trashed) {
        this.trashed = trashed;
        return this;
    }

    public Verdict getVerdict() {
        return verdict;
    }

    /**
     * @return Custom protocol specific properties
     */
    public Map<String, String> getCustom() {
        return custom;
    }

    public PathAttributes setCustom(final Map<String, String> custom) {
        this.custom = null == custom ? Collections.emptyMap() : custom;
        return this;
    }

    /**
     * @return This with the custom property added
     */
    public PathAttributes withCustom(final String key, final String value) {
        final Map<String, String> copy = new HashMap<>(custom);
        copy.put(key, value);
        this.custom = copy;
        return this;
    }

    /**
     * @return User metadata (headers)
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public PathAttributes setMetadata(final Map<String, String> metadata) {
        this.metadata = null == metadata ? Collections.emptyMap() : metadata;
        return this;
    }

    /**
     * @return Previous versions of the file
     */
    public AttributedList<Path> getVersions() {
        return versions;
    }

    @Override
    public <T> Object serialize(final Serializer<T> dict) {
        if(size != -1) {
            dict.setStringForKey(String.valueOf(size), "Size");
        }
        if(modified != -1) {
            dict.setStringForKey(String.valueOf(modified), "Modification Date");
        }
        if(created != -1) {
            dict.setStringForKey(String.valueOf(created), "Creation Date");
        }
        if(accessed != -1) {
            dict.setStringForKey(String.valueOf(accessed), "Access Date");
        }
        if(permission != Permission.EMPTY && !Permission.EMPTY.equals(permission)) {
            dict.setObjectForKey(permission, "Permission");
        }
        if(null != checksum && !Checksum.NONE.equals(checksum)) {
            dict.setStringForKey(checksum.toString(), "Checksum");
        }
        dict.setStringForKey(etag, "ETag");
        dict.setStringForKey(versionId, "Version");
        dict.setStringForKey(fileId, "File Id");
        dict.setStringForKey(lockId, "Lock Id");
        if(null != revision) {
            dict.setStringForKey(String.valueOf(revision), "Revision");
        }
        if(duplicate) {
            dict.setStringForKey(String.valueOf(true), "Duplicate");
        }
        if(trashed) {
            dict.setStringForKey(String.valueOf(true), "Trashed");
        }
        dict.setStringForKey(displayname, "Display Name");
        dict.setStringForKey(region, "Region");
        dict.setStringForKey(storageClass, "Storage Class");
        if(!custom.isEmpty()) {
            dict.setMapForKey(custom, "Custom");
        }
        if(!metadata.isEmpty()) {
            dict.setMapForKey(metadata, "Metadata");
        }
        return dict.getSerialized();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof PathAttributes)) {
            return false;
        }
        final PathAttributes that = (PathAttributes) o;
        return size == that.size && modified == that.modified && created == that.created && accessed == that.accessed
                && duplicate == that.duplicate && trashed == that.trashed
                && Objects.equals(permission, that.permission) && Objects.equals(acl, that.acl)
                && Objects.equals(checksum, that.checksum) && Objects.equals(versionId, that.versionId)
                && Objects.equals(fileId, that.fileId) && Objects.equals(lockId, that.lockId)
                && Objects.equals(etag, that.etag) && Objects.equals(revision, that.revision)
                && Objects.equals(region, that.region) && Objects.equals(storageClass, that.storageClass)
                && Objects.equals(displayname, that.displayname) && verdict == that.verdict
                && Objects.equals(custom, that.custom) && Objects.equals(metadata, that.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(size, modified, created, permission, checksum, versionId, fileId, etag, revision);
    }

    @Override
    public String toString() {
        return "PathAttributes{" +
                "size=" + size +
                ", modified=" + modified +
                ", created=" + created +
                ", accessed=" + accessed +
                ", permission=" + permission +
                ", checksum=" + checksum +
                ", versionId='" + versionId + '\'' +
                ", fileId='" + fileId + '\'' +
                ", lockId='" + lockId + '\'' +
                ", etag='" + etag + '\'' +
                ", revision=" + revision +
                ", custom=" + custom +
                '}';
    }
}
