/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.ui.quicklook;

import ch.cyberduck.core.Local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QuickLookFactory {
    private static final QuickLook shared = new PanelQuickLook();

    private QuickLookFactory() {
    }

    public static QuickLook get() {
        return shared;
    }

    /**
     * The one preview panel; it keeps the files selected and whether it is shown
     */
    private static final class PanelQuickLook implements QuickLook {
        private static final Logger log = LogManager.getLogger(PanelQuickLook.class.getName());

        private volatile List<Local> selected = Collections.emptyList();
        private volatile boolean open;

        @Override
        public void select(final List<Local> files) {
            selected = new ArrayList<>(files);
        }

        @Override
        public void open() {
            // This only records the flag and logs the selection; unlike the host, which opens the
            // macOS Quick Look preview panel, nothing is shown.
            open = true;
            log.info("Preview {}", selected);
        }
    }
}
