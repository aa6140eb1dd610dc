package ch.iterate.mountainduck.service;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

public interface PasteboardService {
    /**
     * Kind of content handed to the pasteboard.
     */
    enum Type {
        string,
        url,
        filename,
    }

    /**
     * @param type Paste type
     * @param node Content
     */
    void add(Type type, String node) throws LocalAccessDeniedException;
}
