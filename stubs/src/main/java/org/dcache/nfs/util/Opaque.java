/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.util;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Immutable byte string with value equality, usable as a map key.
 */
public class Opaque {
    private final byte[] value;

    public Opaque(final byte[] value) {
        this.value = value.clone();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Opaque)) {
            return false;
        }
        return Arrays.equals(value, ((Opaque) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "[" + HexFormat.of().formatHex(value) + "]";
    }
}
