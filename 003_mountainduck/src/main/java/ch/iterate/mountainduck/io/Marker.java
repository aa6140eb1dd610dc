/*
 * Pairs a file path with a mutable byte offset that the marker streams advance as data passes
 * through them. Ordering compares the absolute path text first and then the offset, and
 * MarkerMap's sorted set relies on this order. Equality and hash use the path object and the
 * current offset, so both change each time increment is called.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;

import java.util.Objects;

public class Marker implements Comparable<Marker> {

    private final Path file;
    private Long offset;

    public Marker(final Path file, final Long offset) {
        this.file = file;
        this.offset = offset;
    }

    /**
     * Adds len to the offset in place and returns the new value. For example, an offset of 100
     * plus 28 gives 128.
     */
    public Long increment(int len) {
        offset = offset + len;
        return offset;
    }

    /**
     * Does nothing. Both marker streams call it when they close.
     */
    public void close() {
    }

    public Long current() {
        return offset;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Marker)) {
            return false;
        }
        final Marker other = (Marker) o;
        return Objects.equals(file, other.file) &&
                Objects.equals(offset, other.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, offset);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Marker{");
        sb.append("path=").append(file);
        sb.append(", marker=").append(offset);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(final Marker that) {
        // Paths are compared as absolute strings in lexical order. The offset decides only between
        // markers on the same path.
        if(this.file.getAbsolute().compareTo(that.file.getAbsolute()) < 0) {
            return -1;
        }
        if(this.file.getAbsolute().compareTo(that.file.getAbsolute()) > 0) {
            return 1;
        }
        if(this.offset.compareTo(that.offset) < 0) {
            return -1;
        }
        if(this.offset.compareTo(that.offset) > 0) {
            return 1;
        }
        return 0;
    }
}
