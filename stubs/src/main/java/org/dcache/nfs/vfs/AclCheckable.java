/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.io.IOException;

import javax.security.auth.Subject;

/**
 * Decides access by the file's access control list.
 */
public interface AclCheckable {

    enum Access {
        ALLOW, DENY, UNDEFINED
    }

    /**
     * No access control lists: access is decided by the mode bits alone.
     */
    AclCheckable UNDEFINED_ALL = (subject, inode, accessMask) -> Access.UNDEFINED;

    Access checkAcl(Subject subject, Inode inode, int accessMask) throws IOException;
}
