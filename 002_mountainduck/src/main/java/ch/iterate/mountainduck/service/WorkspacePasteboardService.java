/*
 * Writes text to the general system pasteboard. Both url and string types are stored the same way,
 * as plain string data under NSStringPboardType. Any other type is rejected with
 * LocalAccessDeniedException.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.application.NSPasteboard;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSString;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkspacePasteboardService implements PasteboardService {
    private static final Logger log = LogManager.getLogger(WorkspacePasteboardService.class.getName());

    @Override
    public void add(final Type type, final String content) throws LocalAccessDeniedException {
        switch(type) {
            case url:
            case string:
                final NSPasteboard pboard = NSPasteboard.generalPasteboard();
                // Declaring the type takes ownership of the pasteboard and clears its previous
                // contents before the string is set.
                pboard.declareTypes(NSArray.arrayWithObject(NSString.stringWithString("NSStringPboardType")), null);
                // A failed write is only logged, so the caller cannot tell it from success.
                if(!pboard.setStringForType(content, "NSStringPboardType")) {
                    log.error(String.format("Error writing content to %s", "NSStringPboardType"));
                }
                return;
        }
        // Reached only for types other than url and string, because both of those cases return.
        throw new LocalAccessDeniedException(String.format("Unsupported pasteboard type %s", type));
    }
}
