/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4.xdr;

/**
 * NFSv4 client id: a 64-bit value the server hands out, compared by value.
 */
public class clientid4 {
    public long value;

    public clientid4() {
    }

    public clientid4(final long value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof clientid4)) {
            return false;
        }
        return value == ((clientid4) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.format("0x%016x", value);
    }
}
