package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

/**
 * Manage custom volume icon
 */
public interface VolumeIconService {
    /**
     * Register icon file with volume icon
     *
     * @param host Host
     * @param icon Icon file
     */
    void set(Host host, Path icon);

    /**
     * Remove custom icon
     */
    void unset();

    /**
     * @param file File
     * @return True if file is the icon file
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
