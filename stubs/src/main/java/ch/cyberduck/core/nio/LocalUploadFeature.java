/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.features.Upload;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An upload continues after the bytes already in the file
 */
public class LocalUploadFeature implements Upload<PathAttributes> {

    private final LocalSession session;

    public LocalUploadFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Write.Append append(final Path file, final TransferStatus status) {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        if(Files.isRegularFile(path)) {
            try {
                final long size = Files.size(path);
                if(size > 0) {
                    return new Write.Append(size);
                }
            }
            catch(IOException e) {
                return Write.Append.override;
            }
        }
        return Write.Append.override;
    }
}
