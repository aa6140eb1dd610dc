/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * Quarantine flags on downloaded files. Only named by settings (picked by class name).
 */
public class LaunchServicesQuarantineService {
}
