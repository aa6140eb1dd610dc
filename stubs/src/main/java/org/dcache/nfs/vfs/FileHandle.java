/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * NFS file handle. Wire layout: version (1 byte), magic (3 bytes), generation (4), export index (4),
 * type (1), opaque length (1), file system opaque (the file id).
 */
public class FileHandle {
    public static final int VERSION = 1;
    public static final int MAGIC = 0xCAFFEE;
    private static final int HEADER = 14;

    private final int version;
    private final int magic;
    private final int generation;
    private final int exportIdx;
    private final int type;
    private final byte[] fsOpaque;

    private FileHandle(final int version, final int magic, final int generation, final int exportIdx, final int type, final byte[] fsOpaque) {
        if(fsOpaque.length > 255) {
            throw new IllegalArgumentException("File id longer than 255 bytes");
        }
        this.version = version;
        this.magic = magic;
        this.generation = generation;
        this.exportIdx = exportIdx;
        this.type = type;
        this.fsOpaque = fsOpaque.clone();
    }

    public byte[] getFsOpaque() {
        return fsOpaque.clone();
    }

    public byte[] bytes() {
        final ByteBuffer b = ByteBuffer.allocate(HEADER + fsOpaque.length);
        b.putInt(version << 24 | magic);
        b.putInt(generation);
        b.putInt(exportIdx);
        b.put((byte) type);
        b.put((byte) fsOpaque.length);
        b.put(fsOpaque);
        return b.array();
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(bytes());
    }

    /**
     * This stub's builder sets only the export index, so handles built here always carry
     * generation 0, type 0 and the default version and magic, whereas the nfs4j builder has
     * setters for all of these.
     */
    public static class FileHandleBuilder {
        private int version = VERSION;
        private int magic = MAGIC;
        private int generation = 0;
        private int exportIdx = 0;
        private int type = 0;

        public FileHandleBuilder setExportIdx(final int exportIdx) {
            this.exportIdx = exportIdx;
            return this;
        }

        public FileHandle build(final byte[] fsOpaque) {
            return new FileHandle(version, magic, generation, exportIdx, type, fsOpaque);
        }
    }
}
