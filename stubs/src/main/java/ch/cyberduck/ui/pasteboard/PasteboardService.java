/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.ui.pasteboard;

/**
 * Copies text to the pasteboard
 */
public interface PasteboardService {
    enum Type {
        string,
        url
    }

    /**
     * @return False when the pasteboard could not take the text
     */
    boolean add(Type type, String content);
}
