/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Creates share links
 *
 * @param <Download> Options for a download link
 * @param <Upload>   Options for an upload link
 */
public interface PromptUrlProvider<Download, Upload> {
    /**
     * @return Link to download the file
     */
    DescriptiveUrl toDownloadUrl(Path file, Download options, PasswordCallback callback) throws BackgroundException;

    /**
     * @return Link to upload into the folder
     */
    DescriptiveUrl toUploadUrl(Path file, Upload options, PasswordCallback callback) throws BackgroundException;
}
