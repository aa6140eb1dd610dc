/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.net.URI;
import java.nio.file.Paths;

public class NSURL extends NSObject {
    private final String url;

    protected NSURL() {
        this(null);
    }

    private NSURL(final String url) {
        this.url = url;
    }

    public static NSURL URLWithString(final String url) {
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
