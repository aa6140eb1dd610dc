/*
 * Supplies the working directory path of whatever implements it.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public interface WorkdirRetrieval {
    Path getWorkdir();
}
