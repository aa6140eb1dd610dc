/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4.xdr;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * NFSv4 state id: a sequence number and 12 opaque bytes naming an open, lock or delegation. Equal
 * when both parts are equal.
 */
public class stateid4 {
    public int seqid;
    public byte[] other;

    public stateid4() {
        this.other = new byte[12];
    }

    public stateid4(final byte[] other, final int seqid) {
        this.other = other;
        this.seqid = seqid;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof stateid4)) {
            return false;
        }
        final stateid4 that = (stateid4) o;
        return seqid == that.seqid && Arrays.equals(other, that.other);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(other) + seqid;
    }

    @Override
    public String toString() {
        return "[" + HexFormat.of().formatHex(other) + ", seq: " + seqid + "]";
    }
}
