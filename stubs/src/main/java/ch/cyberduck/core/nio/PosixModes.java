/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Conversion between file mode bits and POSIX permission sets
 */
public final class PosixModes {

    private static final PosixFilePermission[] ORDER = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
    };

    private PosixModes() {
    }

    /**
     * @return Mode bits such as 0644
     */
    public static int toMode(final Set<PosixFilePermission> permissions) {
        int mode = 0;
        for(int i = 0; i < ORDER.length; i++) {
            if(permissions.contains(ORDER[i])) {
                mode |= 1 << i;
            }
        }
        return mode;
    }

    public static Set<PosixFilePermission> toPermissions(final int mode) {
        final Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for(int i = 0; i < ORDER.length; i++) {
            if((mode & (1 << i)) != 0) {
                permissions.add(ORDER[i]);
            }
        }
        return permissions;
    }
}
