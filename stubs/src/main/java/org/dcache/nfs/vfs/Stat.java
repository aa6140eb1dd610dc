/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * File attributes as the NFS server reports them. Only attributes that were set are defined; reading
 * an undefined one fails. Setting attributes on a file (setattr) passes only the defined ones.
 */
public class Stat {

    public enum StatAttribute {
        INO, MODE, NLINK, OWNER, GROUP, SIZE, FILEID, GENERATION, ATIME, MTIME, CTIME, BTIME
    }

    /**
     * Mask of the file type bits of a mode.
     */
    public static final int S_TYPE = 0770000;
    /**
     * Mask of the permission bits of a mode.
     */
    public static final int S_PERMS = 07777;

    public static final int S_IFSOCK = 0140000;
    public static final int S_IFLNK = 0120000;
    public static final int S_IFREG = 0100000;
    public static final int S_IFBLK = 0060000;
    public static final int S_IFDIR = 0040000;
    public static final int S_IFCHR = 0020000;
    public static final int S_IFIFO = 0010000;

    public enum Type {
        LEGACY(0),
        REGULAR(S_IFREG),
        DIRECTORY(S_IFDIR),
        SYMLINK(S_IFLNK),
        CHAR(S_IFCHR),
        BLOCK(S_IFBLK),
        FIFO(S_IFIFO),
        SOCK(S_IFSOCK);

        private final int mode;

        Type(final int mode) {
            this.mode = mode;
        }

        public static Type fromMode(final int mode) {
            final int type = mode & S_TYPE;
            for(Type t : values()) {
                if(t.mode == type) {
                    return t;
                }
            }
            return LEGACY;
        }
    }

    private final EnumMap<StatAttribute, Long> values = new EnumMap<>(StatAttribute.class);

    private void define(final StatAttribute attribute, final long value) {
        values.put(attribute, value);
    }

    private long value(final StatAttribute attribute) {
        final Long value = values.get(attribute);
        if(null == value) {
            throw new IllegalStateException("Attribute is not defined: " + attribute);
        }
        return value;
    }

    public boolean isDefined(final StatAttribute attribute) {
        return values.containsKey(attribute);
    }

    public void setIno(final long ino) {
        define(StatAttribute.INO, ino);
    }

    /**
     * @return File type and permission bits
     */
    public int getMode() {
        return (int) value(StatAttribute.MODE);
    }

    public void setMode(final int mode) {
        define(StatAttribute.MODE, mode);
    }

    public Type type() {
        return Type.fromMode(getMode());
    }

    public void setNlink(final int nlink) {
        define(StatAttribute.NLINK, nlink);
    }

    public void setUid(final int uid) {
        define(StatAttribute.OWNER, uid);
    }

    public void setGid(final int gid) {
        define(StatAttribute.GROUP, gid);
    }

    public long getSize() {
        return value(StatAttribute.SIZE);
    }

    public void setSize(final long size) {
        define(StatAttribute.SIZE, size);
    }

    public void setFileid(final long fileid) {
        define(StatAttribute.FILEID, fileid);
    }

    public void setGeneration(final long generation) {
        define(StatAttribute.GENERATION, generation);
    }

    /**
     * @return Last access in milliseconds since the epoch
     */
    public long getATime() {
        return value(StatAttribute.ATIME);
    }

    public void setATime(final long atime) {
        define(StatAttribute.ATIME, atime);
    }

    /**
     * @return Last modification in milliseconds since the epoch
     */
    public long getMTime() {
        return value(StatAttribute.MTIME);
    }

    public void setMTime(final long mtime) {
        define(StatAttribute.MTIME, mtime);
    }

    public void setCTime(final long ctime) {
        define(StatAttribute.CTIME, ctime);
    }

    /**
     * @return Creation in milliseconds since the epoch
     */
    public long getBTime() {
        return value(StatAttribute.BTIME);
    }

    public void setBTime(final long btime) {
        define(StatAttribute.BTIME, btime);
    }

    /**
     * Lists every defined attribute, so two stats print alike exactly when they define the same
     * attributes with the same values.
     */
    @Override
    public String toString() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return values.entrySet().stream().map((Map.Entry<StatAttribute, Long> e) -> {
            switch(e.getKey()) {
                case MODE:
                    return "mode=0" + Long.toOctalString(e.getValue());
                case ATIME:
                case MTIME:
                case CTIME:
                case BTIME:
                    return e.getKey().name().toLowerCase() + "=" + format.format(new Date(e.getValue()));
                default:
                    return e.getKey().name().toLowerCase() + "=" + e.getValue();
            }
        }).collect(Collectors.joining(", ", "Stat{", "}"));
    }
}
