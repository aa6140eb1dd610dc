/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A controller whose views come from a nib of the bundle name it gives (see NSNib): loading it
 * hands the views to the controller's setters, then awakeFromNib.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSMutableParagraphStyle;
import ch.cyberduck.binding.foundation.NSBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BundleController extends ProxyController {
    private static final Logger log = LogManager.getLogger(BundleController.class.getName());

    public static final NSMutableParagraphStyle PARAGRAPH_STYLE_LEFT_ALIGNMENT_TRUNCATE_MIDDLE
            = NSMutableParagraphStyle.paragraphStyle(NSMutableParagraphStyle.NSTextAlignmentLeft, NSMutableParagraphStyle.NSLineBreakByTruncatingMiddle);

    private volatile boolean loaded;

    /**
     * Load the nib once
     */
    public void loadBundle() {
        synchronized(this) {
            if(loaded) {
                return;
            }
            loaded = true;
        }
        this.loadBundle(this.getBundleName());
    }

    protected void loadBundle(final String bundleName) {
        if(!NSBundle.mainBundle().loadNibNamed_owner_topLevelObjects(bundleName, this.id(), null)) {
            log.error("Failure loading bundle {}", bundleName);
        }
    }

    /**
     * Called when the nib has been loaded
     */
    public void awakeFromNib() {
        //
    }

    protected abstract String getBundleName();
}
