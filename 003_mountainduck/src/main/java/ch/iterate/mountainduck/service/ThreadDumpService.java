package ch.iterate.mountainduck.service;

/**
 * Writes a diagnostic dump of all Java threads.
 */
public interface ThreadDumpService {
    /**
     * Dump all java threads for debugging
     */
    void dump();
}
