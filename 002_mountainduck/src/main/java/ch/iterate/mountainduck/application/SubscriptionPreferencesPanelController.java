/*
 * Supplies the Subscription preferences panel: loading the "Subscription" bundle sets the panel
 * and box outlets. Setting the box creates a native SubscriptionPreferencesView through Rococoa
 * and installs it as the box's content. The box is sized to fit at that point and again once the
 * nib has finished loading.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public class SubscriptionPreferencesPanelController extends BundleController {

    private NSView panel;
    private NSBox box;
    private NSView store;

    public SubscriptionPreferencesPanelController() {
    }

    @Override
    protected String getBundleName() {
        return "Subscription";
    }

    @Override
    public void awakeFromNib() {
        super.awakeFromNib();
        box.sizeToFit();
    }

    public void setPanel(NSView panel) {
        this.panel = panel;
    }


    public void setBox(NSBox box) {
        this.box = box;
        this.store = SubscriptionPreferencesView.create();
        this.box.setContentView(store);
        this.box.sizeToFit();
    }

    public NSView getPanel() {
        return panel;
    }

    /**
     * Java binding for the two Cocoa box methods this controller calls, used as the type of the
     * box outlet.
     */
    public static abstract class NSBox extends NSView {
        public abstract void setContentView(NSView aView);
        public abstract void sizeToFit();
    }

    public static abstract class SubscriptionPreferencesView extends NSObject {
        public static NSView create() {
            return CLASS.create();
        }

        /**
         * Binds to the Objective-C class of that name; create() calls that class's create method
         * and returns the new view.
         */
        private static final _Class CLASS = Rococoa.createClass(
                "SubscriptionPreferencesView", _Class.class);

        public interface _Class extends ObjCClass {
            NSView create();
        }
    }
}
