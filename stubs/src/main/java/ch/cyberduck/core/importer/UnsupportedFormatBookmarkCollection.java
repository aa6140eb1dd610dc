/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

import ch.cyberduck.core.Local;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bookmarks of another application whose file format this stand-in cannot read; nothing is imported
 */
abstract class UnsupportedFormatBookmarkCollection extends ThirdpartyBookmarkCollection {
    private static final Logger log = LogManager.getLogger(UnsupportedFormatBookmarkCollection.class.getName());

    @Override
    protected void parse(final Local file) {
        // Unlike the core library, whose collections for these applications read this file and add
        // its bookmarks, this stub only logs.
        log.warn("Skip bookmarks of {} in {} with unsupported format", this.getName(), file);
    }
}
