package ch.iterate.mountainduck.fs.status;

import ch.cyberduck.core.Path;

/**
 * Retrieve status of a folder
 */
public interface DirectoryIndexStatusService extends FileStatusService {
    /**
     * @param file Path
     * @return Status of directory
     */
    @Override
    Status getStatus(Path file);

    /**
     * @param directory Directory
     * @return Last updated in milliseconds
     */
    Long getLastUpdated(Path directory);

    /**
     * @param directory Directory
     * @param timestamp Remote timestamp
     */
    void setLastUpdated(Path directory, Long timestamp);
}
