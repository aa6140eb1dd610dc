/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * Creates an empty file on the local disk
 */
public class LocalTouchFeature implements Touch<PathAttributes> {

    private final LocalSession session;

    public LocalTouchFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Path touch(final Path file, final TransferStatus status) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        try {
            try(OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                out.flush();
            }
            LocalTimestampFeature.setTimes(path, status.getCreated(), status.getModified());
            return new Path(file.getParent(), file.getName(), file.getType(), LocalAttributesFinderFeature.toAttributes(path));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public void preflight(final Path workdir, final Optional<String> filename) throws BackgroundException {
        if(!isWritable(workdir)) {
            throw new AccessDeniedException(String.format("Cannot create files in %s", workdir.getAbsolute()));
        }
        if(filename.isPresent()) {
            if(!isValid(filename.get())) {
                throw new ch.cyberduck.core.exception.InvalidFilenameException(filename.get());
            }
        }
    }

    /**
     * @return False when the attributes handed in tell of permissions without write for the owner
     */
    static boolean isWritable(final Path file) {
        final Permission permission = file.attributes().getPermission();
        return Permission.EMPTY == permission || permission.isWritable();
    }

    /**
     * @return False for names the local disk does not allow
     */
    static boolean isValid(final String filename) {
        return StringUtils.isNotEmpty(filename) && !StringUtils.containsAny(filename, '/', '\u0000')
                && !".".equals(filename) && !"..".equals(filename) && filename.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 255;
    }
}
