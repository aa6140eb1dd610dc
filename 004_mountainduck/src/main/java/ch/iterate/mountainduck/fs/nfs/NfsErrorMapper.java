/*
 * Turns a BackgroundException into the NFS status exception returned to the client, by checking
 * its type against a fixed order of cases. Every input is written to the audit log first. Anything
 * not matched becomes an NFS I/O error, logged as a server fault.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.InvalidFilenameException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.QuotaException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.iterate.mountainduck.exception.DirectoryNotEmptyException;
import ch.iterate.mountainduck.exception.FileAlreadyExistsException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.status.AccessException;
import org.dcache.nfs.status.ExistException;
import org.dcache.nfs.status.NameTooLongException;
import org.dcache.nfs.status.NfsIoException;
import org.dcache.nfs.status.NoEntException;
import org.dcache.nfs.status.NoSpcException;
import org.dcache.nfs.status.NotEmptyException;
import org.dcache.nfs.status.NotSuppException;
import org.dcache.nfs.status.RoFsException;
import org.dcache.nfs.status.StaleException;

public final class NfsErrorMapper {
    private static final Logger log = LogManager.getLogger(NfsErrorMapper.class.getName());
    private static final Logger audit = LogManager.getLogger("audit.fs");

    public IOException map(BackgroundException e) {
        audit.warn("Map failure {}", e.toString());
        if(e instanceof DirectoryNotEmptyException) {
            return new NotEmptyException(e.getDetail(), e);
        }
        // InodeNotfoundException extends NotfoundException, so it must be checked before the next
        // case. Otherwise an unknown handle would be reported as a missing entry, not as stale.
        if(e instanceof InodeMapper.InodeNotfoundException) {
            return new StaleException(e.getDetail(), e);
        }
        if(e instanceof NotfoundException) {
            return new NoEntException(e.getDetail(), e);
        }
        if(e instanceof InvalidFilenameException) {
            // Every invalid file name is reported as a name that is too long, whatever the actual
            // cause.
            return new NameTooLongException(e.getDetail());
        }
        if(e instanceof UnsupportedException) {
            return new NotSuppException(e.getDetail());
        }
        if(e instanceof FileAlreadyExistsException) {
            return new ExistException(e.getDetail(), e);
        }
        if(e instanceof LockedException) {
            // A lock conflict is reported as an access error, with no cause attached.
            return new AccessException(e.getDetail());
        }
        if(e instanceof AccessDeniedException) {
            log.warn("Map failure {} to NFS access fault", e.toString());
            // Access denied is reported to the client as a read-only filesystem error.
            return new RoFsException(e.getDetail(), e);
        }
        if(e instanceof QuotaException) {
            return new NoSpcException(e.getDetail(), e);
        }
        log.error("Map failure {} to NFS server fault", e.toString());
        // Any other failure falls through to a generic NFS I/O error.
        return new NfsIoException(e.getDetail(), e);
    }
}
