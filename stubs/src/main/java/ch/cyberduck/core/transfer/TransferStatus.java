/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.cryptomator.random.NonceGenerator;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.Encryption;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamProgress;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parameters and state of the transfer of one file: whether it exists, offset and length, the
 * attributes to set, and the reply of the server.
 */
public class TransferStatus implements StreamCancelation, StreamProgress {

    /**
     * Target file exists
     */
    private boolean exists = false;
    /**
     * Continue at offset
     */
    private boolean append = false;
    /**
     * Number of bytes to transfer or -1 when unknown
     */
    private long length = -1L;
    /**
     * Start of the range to transfer
     */
    private long offset = 0L;
    /**
     * Part of a segmented transfer
     */
    private boolean segment = false;

    private final AtomicBoolean complete = new AtomicBoolean();

    /**
     * Attributes of the file on the server before the transfer
     */
    private PathAttributes remote = PathAttributes.EMPTY;
    /**
     * Attributes of the file on the server returned after the transfer
     */
    private PathAttributes response = PathAttributes.EMPTY;

    private Rename rename = new Rename();
    private Displayname displayname = new Displayname();

    private String lockId;
    private String mime;
    private Long modified;
    private Long created;
    private Permission permission = Permission.EMPTY;
    private Acl acl = Acl.EMPTY;
    private Map<String, String> metadata = Collections.emptyMap();
    private Encryption.Algorithm encryption = Encryption.Algorithm.NONE;
    private String storageClass;
    private String region;
    private Map<String, String> parameters = Collections.emptyMap();
    /**
     * Encrypted file header for a vault
     */
    private ByteBuffer header;
    /**
     * Nonces for the chunks of a vault file
     */
    private NonceGenerator nonces;

    public TransferStatus() {
    }

    /**
     * Copy of the parameters of another status
     */
    public TransferStatus(final TransferStatus copy) {
        this.exists = copy.exists;
        this.append = copy.append;
        this.length = copy.length;
        this.offset = copy.offset;
        this.segment = copy.segment;
        this.complete.set(copy.complete.get());
        this.remote = copy.remote;
        this.response = copy.response;
        this.rename = new Rename(copy.rename.remote, copy.rename.local);
        this.displayname = new Displayname(copy.displayname.remote, copy.displayname.local);
        this.lockId = copy.lockId;
        this.mime = copy.mime;
        this.modified = copy.modified;
        this.created = copy.created;
        this.permission = copy.permission;
        this.acl = copy.acl;
        this.metadata = copy.metadata;
        this.encryption = copy.encryption;
        this.storageClass = copy.storageClass;
        this.region = copy.region;
        this.parameters = copy.parameters;
        this.header = copy.header;
        this.nonces = copy.nonces;
    }

    /**
     * Never canceled
     */
    @Override
    public void validate() throws ConnectionCanceledException {
        //
    }

    @Override
    public TransferStatus setComplete() {
        complete.set(true);
        return this;
    }

    public boolean isComplete() {
        return complete.get();
    }

    @Override
    public TransferStatus setFailure(final BackgroundException failure) {
        complete.set(false);
        return this;
    }

    public boolean isExists() {
        return exists;
    }

    public TransferStatus setExists(final boolean exists) {
        this.exists = exists;
        return this;
    }

    public TransferStatus exists(final boolean exists) {
        return this.setExists(exists);
    }

    public boolean isAppend() {
        return append;
    }

    public TransferStatus setAppend(final boolean append) {
        this.append = append;
        return this;
    }

    public TransferStatus append(final boolean append) {
        return this.setAppend(append);
    }

    public long getLength() {
        return length;
    }

    public TransferStatus setLength(final long length) {
        this.length = length;
        return this;
    }

    public TransferStatus withLength(final long length) {
        return this.setLength(length);
    }

    public long getOffset() {
        return offset;
    }

    public TransferStatus setOffset(final long offset) {
        this.offset = offset;
        return this;
    }

    /**
     * This stub has no setter for the segment flag, so this always returns false, while the
     * library's status can be marked as one part of a segmented transfer.
     */
    public boolean isSegment() {
        return segment;
    }

    public PathAttributes getRemote() {
        return remote;
    }

    public TransferStatus setRemote(final PathAttributes remote) {
        this.remote = null == remote ? PathAttributes.EMPTY : remote;
        return this;
    }

    public PathAttributes getResponse() {
        return response;
    }

    public TransferStatus setResponse(final PathAttributes response) {
        this.response = null == response ? PathAttributes.EMPTY : response;
        return this;
    }

    public Rename getRename() {
        return rename;
    }

    /**
     * Transfer to another local file than the one of the item
     */
    public TransferStatus setRename(final Local local) {
        this.rename = new Rename(rename.remote, local);
        return this;
    }

    public Displayname getDisplayname() {
        return displayname;
    }

    /**
     * Local file shown to the user instead of the one transferred to
     */
    public TransferStatus setDisplayname(final Local local) {
        this.displayname = new Displayname(displayname.remote, local);
        return this;
    }

    public TransferStatus setLockId(final String lockId) {
        this.lockId = lockId;
        return this;
    }

    public TransferStatus setMime(final String mime) {
        this.mime = mime;
        return this;
    }

    /**
     * @return Modification date in milliseconds or null
     */
    public Long getModified() {
        return modified;
    }

    public TransferStatus setModified(final Long modified) {
        this.modified = modified;
        return this;
    }

    /**
     * @return Creation date in milliseconds or null
     */
    public Long getCreated() {
        return created;
    }

    public TransferStatus setCreated(final Long created) {
        this.created = created;
        return this;
    }

    public Permission getPermission() {
        return permission;
    }

    public TransferStatus setPermission(final Permission permission) {
        this.permission = null == permission ? Permission.EMPTY : permission;
        return this;
    }

    public Acl getAcl() {
        return acl;
    }

    public TransferStatus setAcl(final Acl acl) {
        this.acl = null == acl ? Acl.EMPTY : acl;
        return this;
    }

    public TransferStatus setMetadata(final Map<String, String> metadata) {
        this.metadata = null == metadata ? Collections.emptyMap() : new HashMap<>(metadata);
        return this;
    }

    public TransferStatus setEncryption(final Encryption.Algorithm encryption) {
        this.encryption = null == encryption ? Encryption.Algorithm.NONE : encryption;
        return this;
    }

    public TransferStatus setStorageClass(final String storageClass) {
        this.storageClass = storageClass;
        return this;
    }

    public TransferStatus setRegion(final String region) {
        this.region = region;
        return this;
    }

    /**
     * Request parameters sent with the transfer
     */
    public TransferStatus setParameters(final Map<String, String> parameters) {
        this.parameters = null == parameters ? Collections.emptyMap() : new HashMap<>(parameters);
        return this;
    }

    public ByteBuffer getHeader() {
        return header;
    }

    public TransferStatus setHeader(final ByteBuffer header) {
        this.header = header;
        return this;
    }

    public TransferStatus setNonces(final NonceGenerator nonces) {
        this.nonces = nonces;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TransferStatus{");
        sb.append("exists=").append(exists);
        sb.append(", append=").append(append);
        sb.append(", offset=").append(offset);
        sb.append(", length=").append(length);
        sb.append(", complete=").append(complete.get());
        sb.append(", lockId='").append(lockId).append('\'');
        sb.append(", modified=").append(modified);
        sb.append(", rename=").append(rename);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Other target of the transfer
     */
    public static final class Rename {
        public final Path remote;
        public final Local local;

        public Rename() {
            this(null, null);
        }

        public Rename(final Path remote, final Local local) {
            this.remote = remote;
            this.local = local;
        }

        @Override
        public String toString() {
            return String.format("Rename{remote=%s, local=%s}", remote, local);
        }
    }

    /**
     * File shown to the user
     */
    public static final class Displayname {
        public final Path remote;
        public final Local local;

        public Displayname() {
            this(null, null);
        }

        public Displayname(final Path remote, final Local local) {
            this.remote = remote;
            this.local = local;
        }

        @Override
        public String toString() {
            return String.format("Displayname{remote=%s, local=%s}", remote, local);
        }
    }
}
