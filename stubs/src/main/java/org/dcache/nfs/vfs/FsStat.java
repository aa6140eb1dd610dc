/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

/**
 * File system statistics: total and used space in bytes, total and used file count.
 */
public class FsStat {
    private final long totalSpace;
    private final long totalFiles;
    private final long usedSpace;
    private final long usedFiles;

    public FsStat(final long totalSpace, final long totalFiles, final long usedSpace, final long usedFiles) {
        this.totalSpace = totalSpace;
        this.totalFiles = totalFiles;
        this.usedSpace = usedSpace;
        this.usedFiles = usedFiles;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    @Override
    public String toString() {
        return "FsStat{totalSpace=" + totalSpace + ", totalFiles=" + totalFiles
                + ", usedSpace=" + usedSpace + ", usedFiles=" + usedFiles + '}';
    }
}
