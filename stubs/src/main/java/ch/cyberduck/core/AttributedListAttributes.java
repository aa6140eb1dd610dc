/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Attributes of a directory listing.
 */
public class AttributedListAttributes<E> {

    /**
     * Attributes of the shared empty list, which never change
     */
    private final boolean frozen;

    /**
     * Time of the listing in milliseconds since the epoch
     */
    private volatile long timestamp;

    /**
     * Listing is outdated
     */
    private volatile boolean invalid;

    public AttributedListAttributes() {
        this(false);
    }

    AttributedListAttributes(final boolean frozen) {
        this.frozen = frozen;
        this.timestamp = frozen ? 0L : System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AttributedListAttributes<E> setTimestamp(final long timestamp) {
        if(!frozen) {
            this.timestamp = timestamp;
        }
        return this;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(final boolean invalid) {
        if(!frozen) {
            this.invalid = invalid;
        }
    }
}
