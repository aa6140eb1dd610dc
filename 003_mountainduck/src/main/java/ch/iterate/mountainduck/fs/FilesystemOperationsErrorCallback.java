/*
 * Receives a BackgroundException from a filesystem operation; disabled ignores every failure.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.exception.BackgroundException;

public interface FilesystemOperationsErrorCallback {
    FilesystemOperationsErrorCallback disabled = e -> {
    };

    void failure(BackgroundException error);
}
