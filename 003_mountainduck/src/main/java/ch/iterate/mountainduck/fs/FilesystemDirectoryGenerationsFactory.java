/*
 * Creates the FilesystemDirectoryGenerations implementation through the Factory base class, keyed
 * by factory.filesystemdirectorygenerations.class; every get call builds a new instance.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Factory;

public class FilesystemDirectoryGenerationsFactory extends Factory<FilesystemDirectoryGenerations> {

    public FilesystemDirectoryGenerationsFactory() {
        super("factory.filesystemdirectorygenerations.class");
    }

    public static FilesystemDirectoryGenerations get() {
        return new FilesystemDirectoryGenerationsFactory().create();
    }
}
