/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.util.Arrays;

/**
 * A file as the NFS server names it: a file handle whose opaque part is the file id. Two inodes are
 * equal when their file ids are equal.
 */
public class Inode {
    private final FileHandle fh;

    public Inode(final FileHandle fh) {
        this.fh = fh;
    }

    public byte[] getFileId() {
        return fh.getFsOpaque();
    }

    public byte[] toNfsHandle() {
        return fh.bytes();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Inode)) {
            return false;
        }
        return Arrays.equals(fh.getFsOpaque(), ((Inode) o).fh.getFsOpaque());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fh.getFsOpaque());
    }

    @Override
    public String toString() {
        return fh.toString();
    }
}
