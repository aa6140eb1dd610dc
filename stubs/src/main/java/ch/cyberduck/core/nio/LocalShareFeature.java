/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Share;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

/**
 * Share links of the folder-backed server are file URLs: a file or folder to download from, a
 * folder to upload into
 */
public class LocalShareFeature implements Share<Object, Object> {

    private final LocalSession session;

    public LocalShareFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public boolean isSupported(final Path file, final Type type) {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        switch(type) {
            case upload:
                return Files.isDirectory(path);
            default:
                return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
        }
    }

    @Override
    public DescriptiveUrl toDownloadUrl(final Path file, final Object options, final PasswordCallback callback) throws BackgroundException {
        if(!this.isSupported(file, Type.download)) {
            throw new NotfoundException(file.getAbsolute());
        }
        return new DescriptiveUrl(Paths.get(file.getAbsolute()).toUri(), DescriptiveUrl.Type.signed,
                LocaleFactory.localizedString("Download Share", "Localizable"));
    }

    @Override
    public DescriptiveUrl toUploadUrl(final Path file, final Object options, final PasswordCallback callback) throws BackgroundException {
        if(!this.isSupported(file, Type.upload)) {
            throw new NotfoundException(file.getAbsolute());
        }
        return new DescriptiveUrl(Paths.get(file.getAbsolute()).toUri(), DescriptiveUrl.Type.signed,
                LocaleFactory.localizedString("Upload Share", "Localizable"));
    }
}
