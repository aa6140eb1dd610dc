/*
 * Holds one queued file operation: its kind, the local and remote paths it acts on, optional local
 * and remote path arguments, attributes, size and the originating application. Every constructor
 * chains down to the eight-argument one. Parts left out are filled with PathAttributes.EMPTY, a
 * length of -1 and Application.notfound. The with* setters change this instance and return it, so
 * an independent copy needs the copy constructor. Equality looks only at the kind and the four
 * paths, so two submissions for the same file and target match even when their time, attributes,
 * size or application differ.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.local.Application;

import java.util.Objects;

/**
 * Operation object
 */
public class SerializableOperation {

    /**
     * Creation time in milliseconds since the epoch. The copy constructor carries it over and
     * withTimestamp replaces it, so a copy keeps the original's age.
     */
    private Long timestamp = System.currentTimeMillis();
    private Operation operation;

    private Local local;
    // Local path argument
    private Local larg;
    private Path remote;
    // Remote path argument
    private Path arg;

    private PathAttributes attr = PathAttributes.EMPTY;
    /**
     * -1 means the size is unknown. Every constructor that takes no length passes -1.
     */
    private long length = -1;

    private Application application = Application.notfound;

    /**
     * Leaves the operation kind and all four paths null; only timestamp, attr, length and
     * application keep their defaults.
     */
    public SerializableOperation() {
    }

    public SerializableOperation(final Operation operation, final Local local, final Path remote) {
        this(operation, local, remote, PathAttributes.EMPTY);
    }

    public SerializableOperation(final Operation operation, final Local local, final Path remote, final PathAttributes attr) {
        // Single-path form: the local and remote arguments are both null.
        this(operation, local, null, remote, null, attr);
    }

    /**
     * Operation constructor with arguments
     */
    public SerializableOperation(final Operation operation, final Local local, final Local larg, final Path remote, final Path arg) {
        this(operation, local, larg, remote, arg, PathAttributes.EMPTY);
    }

    public SerializableOperation(final Operation operation, final Local local, final Local larg, final Path remote, final Path arg, final PathAttributes attr) {
        // Passes -1 so the length stays unknown.
        this(operation, local, larg, remote, arg, attr, -1L);
    }

    /**
     * Constructor with file size
     *
     * @param operation File operation
     * @param local     Path on client filesystem
     * @param larg      Local path argument
     * @param remote    Path on mount
     * @param arg       Remote path argument
     * @param attr      File attributes
     * @param length    File size
     */
    public SerializableOperation(final Operation operation, final Local local, final Local larg, final Path remote, final Path arg, final PathAttributes attr, final long length) {
        this(operation, local, larg, remote, arg, attr, length, Application.notfound);
    }

    /**
     * Constructor with application
     *
     * @param operation   File operation
     * @param local       Path on client filesystem
     * @param larg        Local path argument
     * @param remote      Path on mount
     * @param arg         Remote path argument
     * @param attr        File attributes
     * @param length      File size
     * @param application Application
     */
    public SerializableOperation(final Operation operation, final Local local, final Local larg, final Path remote, final Path arg, final PathAttributes attr, final long length, final Application application) {
        this.operation = operation;
        this.local = local;
        this.larg = larg;
        this.remote = remote;
        this.arg = arg;
        // Stored as given, without a null check; the copy constructor then keeps a null attr as
        // null.
        this.attr = attr;
        this.length = length;
        this.application = application;
    }

    /**
     * Copy constructor
     *
     * @param other Other
     */
    public SerializableOperation(final SerializableOperation other) {
        // The timestamp is copied so the copy keeps the original's creation time. Remote, arg and
        // attr get new instances, so changes made through the copy's objects leave the original
        // untouched. Local, larg and application are shared references.
        this.timestamp = other.timestamp;
        this.operation = other.operation;
        this.local = other.local;
        this.larg = other.larg;
        this.remote = other.remote != null ? new Path(other.remote) : null;
        this.arg = other.arg != null ? new Path(other.arg) : null;
        this.attr = other.attr != null ? new DefaultPathAttributes(other.attr) : null;
        this.length = other.length;
        this.application = other.application;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Changes this instance and returns it for chaining; no copy is made.
     */
    public SerializableOperation withTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Operation getOperation() {
        return operation;
    }

    public SerializableOperation withOperation(final Operation operation) {
        this.operation = operation;
        return this;
    }

    public Local getLocal() {
        return local;
    }

    public SerializableOperation withLocal(final Local local) {
        this.local = local;
        return this;
    }

    public Path getRemote() {
        return remote;
    }

    public SerializableOperation withRemote(final Path remote) {
        this.remote = remote;
        return this;
    }

    /**
     * Remote path argument
     *
     * @return Remote path
     */
    public Path getArg() {
        return arg;
    }

    /**
     * Local path argument
     *
     * @return Local path
     */
    public Local getLocalArg() {
        return larg;
    }

    public PathAttributes getAttr() {
        return attr;
    }

    /**
     * Passing -1 marks the size as unknown again.
     */
    public SerializableOperation withLength(final long length) {
        this.length = length;
        return this;
    }

    public long getLength() {
        return length;
    }

    /**
     * The argument is ignored; returning this keeps chained calls working.
     */
    public SerializableOperation withChecksum(final Checksum checksum) {
        // Checksum is not stored
        return this;
    }

    public Application getApplication() {
        return application;
    }

    public SerializableOperation withApplication(final Application application) {
        this.application = application;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final SerializableOperation that = (SerializableOperation) o;
        // Timestamp, attr, length and application play no part here. The remote path is compared
        // by its absolute path string, so two Path objects for /a/b.txt that differ in attributes
        // count as the same remote. Local, larg and arg use their own equals.
        return operation == that.operation &&
                Objects.equals(local, that.local) &&
                Objects.equals(larg, that.larg) &&
                Objects.equals(remote.getAbsolute(), that.remote.getAbsolute()) &&
                Objects.equals(arg, that.arg);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal operations hash alike; the
        // two methods must change together.
        return Objects.hash(operation, local, larg, remote.getAbsolute(), arg);
    }

    @Override
    public String toString() {
        // Lists every field, including those that equals ignores, so log output shows why two
        // equal operations still differ.
        final StringBuilder sb = new StringBuilder("SerializableOperation{");
        sb.append("operation=").append(operation);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", local=").append(local);
        sb.append(", larg=").append(larg);
        sb.append(", remote=").append(remote);
        sb.append(", arg=").append(arg);
        sb.append(", attr=").append(attr);
        sb.append(", length=").append(length);
        sb.append(", application=").append(application);
        sb.append('}');
        return sb.toString();
    }
}
