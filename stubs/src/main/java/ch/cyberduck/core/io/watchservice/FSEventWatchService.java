/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io.watchservice;

/**
 * File system events of the host. Only named by settings (factory.watchservice.class); folders are watched with the
 * watch service of the JDK on this machine.
 */
public class FSEventWatchService {
}
