/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.resources;

import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.core.Path;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Images of the host by name, cached per name and size. A file gets the icon named by its extension, a folder
 * NSFolder.
 */
public class NSImageIconCache implements IconCache<NSImage> {

    private final Map<String, NSImage> cache = new ConcurrentHashMap<>();

    @Override
    public NSImage iconNamed(final String name, final int size) {
        if(StringUtils.isBlank(name)) {
            return null;
        }
        // Size only keys the cache here; the real cache scales images.
        return cache.computeIfAbsent(String.format("%s-%d", name, size), key -> NSImage.imageNamed(name));
    }

    @Override
    public NSImage fileIcon(final Path file, final int size) {
        if(file.isDirectory()) {
            return this.iconNamed("NSFolder", size);
        }
        final String extension = FilenameUtils.getExtension(file.getName());
        return this.iconNamed(StringUtils.isBlank(extension) ? "NSDocument" : extension, size);
    }
}
