/*
 * Reveals a file in two steps: the wrapped service runs first, and only if it succeeds is the
 * filesystem's own reveal service called, whose result is returned.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.local.RevealService;
import ch.iterate.mountainduck.fs.Filesystem;

/**
 * Reveal in File Manager
 */
public class FilesystemDelegatingRevealService implements RevealService {

    private final RevealService proxy;
    private final Filesystem fs;

    public FilesystemDelegatingRevealService(final Filesystem fs, final RevealService proxy) {
        this.proxy = proxy;
        this.fs = fs;
    }

    @Override
    public boolean reveal(final Local file, final boolean select) {
        if(proxy.reveal(file, select)) {
            final RevealService service = fs.getRevealService();
            return service.reveal(file, select);
        }
        // When the first reveal fails, the filesystem service is never called.
        return false;
    }
}
