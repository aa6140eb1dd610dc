/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.io.File;

/**
 * Makes local files
 */
public final class LocalFactory {

    private LocalFactory() {
    }

    /**
     * @return Root of the file system
     */
    public static Local get() {
        return new Local(File.separator);
    }

    public static Local get(final String path) {
        return new Local(path);
    }

    public static Local get(final String parent, final String name) {
        return new Local(parent, name);
    }

    public static Local get(final Local parent, final String name) {
        return new Local(parent, name);
    }
}
