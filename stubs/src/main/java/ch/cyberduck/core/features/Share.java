/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;

/**
 * Share links for download and upload
 */
public interface Share<Download, Upload> extends PromptUrlProvider<Download, Upload> {
    enum Type {
        download,
        upload
    }

    boolean isSupported(Path file, Type type);
}
