/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

/**
 * One entry of a directory listing. The cookie is the position a client resumes a listing after.
 */
public class DirectoryEntry implements Comparable<DirectoryEntry> {
    private final String name;
    private final Inode inode;
    private final Stat stat;
    private final long cookie;

    public DirectoryEntry(final String name, final Inode inode, final Stat stat, final long cookie) {
        this.name = name;
        this.inode = inode;
        this.stat = stat;
        this.cookie = cookie;
    }

    public String getName() {
        return name;
    }

    public Inode getInode() {
        return inode;
    }

    public Stat getStat() {
        return stat;
    }

    public long getCookie() {
        return cookie;
    }

    @Override
    public int compareTo(final DirectoryEntry o) {
        return Long.compare(cookie, o.cookie);
    }

    @Override
    public String toString() {
        return "DirectoryEntry{name='" + name + "', inode=" + inode + ", cookie=" + cookie + '}';
    }
}
