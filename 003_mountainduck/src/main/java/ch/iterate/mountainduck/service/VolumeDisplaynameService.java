package ch.iterate.mountainduck.service;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

/**
 * Manage display names for volumes
 */
public interface VolumeDisplaynameService {
    /**
     * Register display names for host
     *
     * @param host         Host
     * @param displaynames Display names file
     */
    void set(Host host, Path displaynames);

    /**
     * Contents with display names
     *
     * @param directory Directory
     */
    AttributedList<Path> contents(Path directory);

    /**
     * Remove all display names
     */
    void unset();

    /**
     * @param file File
     * @return True if file is a display names file
     */
    boolean contains(Path file);

    /**
     * Access as byte buffer
     *
     * @param file Access
     * @return Byte buffer
     */
    MarkerBuffer asBuffer(Path file);
}
