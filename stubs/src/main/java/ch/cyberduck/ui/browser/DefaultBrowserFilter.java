/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Which files a file browser shows: not the hidden ones, whose names start with a dot.
 */
package ch.cyberduck.ui.browser;

import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Path;

import java.util.regex.Pattern;

public class DefaultBrowserFilter implements Filter<Path> {
    private static final Pattern HIDDEN = Pattern.compile("\\..*");

    @Override
    public boolean accept(final Path file) {
        return !HIDDEN.matcher(file.getName()).matches();
    }

    @Override
    public Pattern toPattern() {
        return HIDDEN;
    }
}
