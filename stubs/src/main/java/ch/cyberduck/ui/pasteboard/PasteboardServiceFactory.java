/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.ui.pasteboard;

import ch.cyberduck.binding.application.NSPasteboard;
import ch.cyberduck.binding.foundation.NSArray;

public final class PasteboardServiceFactory {
    private static final PasteboardService shared = new GeneralPasteboardService();

    private PasteboardServiceFactory() {
    }

    public static PasteboardService get() {
        return shared;
    }

    /**
     * Writes text, strings and URLs alike, as the string type of the general pasteboard
     */
    private static final class GeneralPasteboardService implements PasteboardService {
        private static final String NSStringPboardType = "NSStringPboardType";

        @Override
        public boolean add(final Type type, final String content) {
            final NSPasteboard pasteboard = NSPasteboard.generalPasteboard();
            pasteboard.declareTypes(NSArray.arrayWithObjects(NSStringPboardType), null);
            return pasteboard.setStringForType(content, NSStringPboardType);
        }
    }
}
