/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The one activity window of the host, listing running background tasks (its Activity nib).
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.WindowController;

public final class ActivityControllerFactory {

    private static ActivityController shared;

    private ActivityControllerFactory() {
    }

    public static synchronized WindowController get() {
        if(null == shared) {
            shared = new ActivityController();
        }
        return shared;
    }

    private static final class ActivityController extends WindowController {
        @Override
        protected String getBundleName() {
            return "Activity";
        }

        @Override
        public void invalidate() {
            synchronized(ActivityControllerFactory.class) {
                shared = null;
            }
            super.invalidate();
        }
    }
}
