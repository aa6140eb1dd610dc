/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Attributes of a file on this machine, read when asked. Missing values are -1.
 */
public class LocalAttributes {

    private final String path;

    public LocalAttributes(final String path) {
        this.path = path;
    }

    private BasicFileAttributes read() throws IOException {
        if(StringUtils.isEmpty(path)) {
            throw new IOException("No path");
        }
        return Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
    }

    /**
     * @return Size in bytes or -1
     */
    public long getSize() {
        try {
            return this.read().size();
        }
        catch(IOException e) {
            return -1L;
        }
    }

    /**
     * @return Milliseconds since the epoch or -1
     */
    public long getModificationDate() {
        try {
            return this.read().lastModifiedTime().toMillis();
        }
        catch(IOException e) {
            return -1L;
        }
    }

    public void setModificationDate(final long timestamp) throws AccessDeniedException {
        try {
            Files.setLastModifiedTime(Paths.get(path), FileTime.fromMillis(timestamp));
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot set modification date of %s", path), e);
        }
    }

    /**
     * @return Permission from the POSIX mode, {@link Permission#EMPTY} when unknown
     */
    public Permission getPermission() {
        try {
            final Set<PosixFilePermission> set = Files.getPosixFilePermissions(Paths.get(path));
            int mode = 0;
            for(PosixFilePermission p : set) {
                mode |= 1 << (8 - p.ordinal());
            }
            return new Permission(mode);
        }
        catch(IOException | UnsupportedOperationException e) {
            return Permission.EMPTY;
        }
    }

    /**
     * Set the POSIX mode
     */
    public void setPermission(final Permission permission) throws AccessDeniedException {
        final int mode = permission.getMode();
        final Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for(PosixFilePermission p : PosixFilePermission.values()) {
            if((mode & (1 << (8 - p.ordinal()))) != 0) {
                set.add(p);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), set);
        }
        catch(IOException | UnsupportedOperationException e) {
            throw new LocalAccessDeniedException(String.format("Cannot set permission of %s", path), e);
        }
    }

    public long getCreationDate() {
        try {
            return this.read().creationTime().toMillis();
        }
        catch(IOException e) {
            return -1L;
        }
    }
}
