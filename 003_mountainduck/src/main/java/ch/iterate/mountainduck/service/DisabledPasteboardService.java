/*
 * A PasteboardService that does nothing: add discards the content and never throws.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

public class DisabledPasteboardService implements PasteboardService {
    @Override
    public void add(final Type type, final String node) throws LocalAccessDeniedException {
    }
}
