/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.rococoa.ObjCObjectByReference;

public class NSURL extends NSObject {
    private final String url;

    protected NSURL() {
        this(null);
    }

    private NSURL(final String url) {
        this.url = url;
    }

    public static NSURL URLWithString(final String url) {
        // Any string makes a URL here; Foundation gives nil for one it cannot parse.
        return new NSURL(url);
    }

    public static NSURL fileURLWithPath(final String path) {
        return new NSURL(Paths.get(path).toUri().toString());
    }

    /**
     * @return Path of a file URL, null when the URL has no path
     */
    public String path() {
        try {
            final String path = URI.create(url).getPath();
            if(null != path && path.length() > 1 && path.endsWith("/")) {
                return path.substring(0, path.length() - 1);
            }
            return path;
        }
        catch(IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Resource values of a file URL; the volume capacity keys NSURLVolumeTotalCapacityKey and
     * NSURLVolumeAvailableCapacityForImportantUsageKey are read from the file store holding the path,
     * other keys have no value
     *
     * @return Values by key, null when the path cannot be read
     */
    public NSDictionary resourceValuesForKeys_error(final NSArray keys, final ObjCObjectByReference error) {
        final FileStore store;
        try {
            store = Files.getFileStore(Paths.get(URI.create(url)));
        }
        catch(IOException | IllegalArgumentException e) {
            // The error reference is never filled here; Foundation sets it on failure.
            return null;
        }
        final Map<String, NSObject> values = new LinkedHashMap<>();
        for(NSObject key : keys.objects) {
            try {
                switch(key.toString()) {
                    case "NSURLVolumeTotalCapacityKey":
                        values.put(key.toString(), NSNumber.numberWithLong(store.getTotalSpace()));
                        break;
                    case "NSURLVolumeAvailableCapacityForImportantUsageKey":
                        values.put(key.toString(), NSNumber.numberWithLong(store.getUsableSpace()));
                        break;
                }
            }
            catch(IOException e) {
                return null;
            }
        }
        return new NSDictionary(values);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NSURL && java.util.Objects.equals(url, ((NSURL) o).url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return url;
    }
}
