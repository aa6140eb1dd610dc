/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * run() tells the delegate that launching finishes, then runs main-thread work on the host main
 * loop until the application terminates. terminate asks the delegate (applicationShouldTerminate:):
 * now, cancel, or later until replyToApplicationShouldTerminate; on termination the delegate gets
 * applicationWillTerminate:, the loop ends and, as on the host, the process exits. A reply may come
 * while the delegate is still asked.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSRunLoop;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Rococoa;
import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSUInteger;

public class NSApplication extends NSObject {
    private static final Logger log = LogManager.getLogger(NSApplication.class.getName());

    public static final NSUInteger NSTerminateCancel = new NSUInteger(0);
    public static final NSUInteger NSTerminateNow = new NSUInteger(1);
    public static final NSUInteger NSTerminateLater = new NSUInteger(2);

    private static final NSApplication shared = new NSApplication();

    private volatile ID delegate;
    /**
     * Window made key last
     */
    private volatile NSWindow keyWindow;
    private volatile int activationPolicy = NSApplicationActivationPolicy.NSApplicationActivationPolicyRegular.ordinal();
    private volatile boolean active;
    /**
     * Termination asked for and awaiting the delegate's reply
     */
    private volatile boolean terminating;
    private volatile boolean terminated;
    private volatile NSDictionary aboutPanelOptions;

    protected NSApplication() {
    }

    public static NSApplication sharedApplication() {
        return shared;
    }

    public void setDelegate(final ID delegate) {
        this.delegate = delegate;
    }

    public ID delegate() {
        return delegate;
    }

    /**
     * @param policy Ordinal of NSApplicationActivationPolicy
     * @return True when the policy was set
     */
    public boolean setActivationPolicy(final int policy) {
        // Every value, even one outside NSApplicationActivationPolicy, is kept and reported as
        // set; AppKit returns false when it cannot switch.
        this.activationPolicy = policy;
        return true;
    }

    public void activateIgnoringOtherApps(final boolean flag) {
        // The flag is ignored and the application always becomes active; AppKit, given false, may
        // leave another active application in front.
        this.active = true;
    }

    public void orderFrontStandardAboutPanelWithOptions(final NSDictionary options) {
        this.aboutPanelOptions = options;
        log.info("About {}", options);
    }

    /**
     * @return Options of the About panel shown last, null when none was shown
     */
    public NSDictionary aboutPanelOptions() {
        return aboutPanelOptions;
    }

    /**
     * Finish launching and run the main loop until the application terminates; then exit
     */
    public void run() {
        NSRunLoop.run(this::launch, () -> terminated);
        log.info("Exit after termination of {}", this);
        System.exit(0);
    }

    /**
     * The first work of the loop
     */
    private void launch() {
        Foundation.send(delegate, "applicationWillFinishLaunching:", Void.class,
                NSNotification.notificationWithName_object_userInfo("NSApplicationWillFinishLaunchingNotification", this, null));
        Foundation.send(delegate, "applicationDidFinishLaunching:", Void.class,
                NSNotification.notificationWithName_object_userInfo("NSApplicationDidFinishLaunchingNotification", this, null));
    }

    /**
     * Ask the delegate whether to terminate and terminate when it agrees
     */
    public void terminate(final ID sender) {
        NSRunLoop.perform(() -> {
            if(terminated || terminating) {
                return;
            }
            // A reply may come while the delegate is asked, e.g. from a sheet it shows
            terminating = true;
            final Object target = Rococoa.resolve(delegate);
            final NSUInteger reply;
            if(null != target && Foundation.perform(target, Foundation.selector("respondsToSelector:"), boolean.class,
                    Foundation.selector("applicationShouldTerminate:"))) {
                reply = Foundation.perform(target, Foundation.selector("applicationShouldTerminate:"), NSUInteger.class, this);
            }
            else {
                reply = NSTerminateNow;
            }
            log.info("Terminate {} with reply {}", this, reply);
            if(NSTerminateNow.equals(reply)) {
                terminating = false;
                this.willTerminate();
            }
            else if(!NSTerminateLater.equals(reply)) {
                terminating = false;
            }
        }, false);
    }

    /**
     * Reply to an earlier NSTerminateLater
     */
    public void replyToApplicationShouldTerminate(final boolean shouldTerminate) {
        NSRunLoop.perform(() -> {
            if(!terminating) {
                return;
            }
            terminating = false;
            if(shouldTerminate) {
                this.willTerminate();
            }
        }, false);
    }

    /**
     * @return True once the application has terminated; the host then ends the process
     */
    public boolean isTerminated() {
        return terminated;
    }

    private void willTerminate() {
        final NSNotification notification = NSNotification.notificationWithName_object_userInfo("NSApplicationWillTerminateNotification", this, null);
        Foundation.send(delegate, "applicationWillTerminate:", Void.class, notification);
        NSNotificationCenter.defaultCenter().postNotification(notification);
        terminated = true;
    }

    /**
     * End a modal session; alerts of the headless host are answered at once, so none is running
     */
    public void abortModal() {
        //
    }

    void setKeyWindow(final NSWindow window) {
        this.keyWindow = window;
    }

    /**
     * Send an action to a target, with no target up the responder chain: to the delegate of the shown key window
     * when it answers the action, else to the application's delegate
     *
     * @return False when no object answered the action
     */
    public boolean sendAction_to_from(final Selector action, final ID target, final Object sender) {
        if(null == action) {
            return false;
        }
        Object receiver = Rococoa.resolve(target);
        // Only the key window's delegate and then the application's delegate are tried; AppKit
        // first walks the responder chain from the first responder through views and windows.
        if(null == target) {
            final NSWindow window = keyWindow;
            receiver = null == window || !window.isVisible() ? null : Rococoa.resolve(window.delegate());
            if(!responds(receiver, action)) {
                receiver = Rococoa.resolve(delegate);
            }
        }
        if(!responds(receiver, action)) {
            log.warn("No target {} for action {} of {}", target, action, sender);
            return false;
        }
        Foundation.perform(receiver, action, Void.class, sender);
        return true;
    }

    private static boolean responds(final Object receiver, final Selector action) {
        return null != receiver && Foundation.perform(receiver, Foundation.selector("respondsToSelector:"), boolean.class, action);
    }

    public interface Delegate {
        void applicationWillFinishLaunching(NSNotification notification);

        void applicationDidFinishLaunching(NSNotification notification);

        boolean application_openFile(NSApplication app, String filename);

        boolean application_openTempFile(NSApplication app, String filename);

        boolean applicationShouldOpenUntitledFile(NSApplication app);

        boolean applicationOpenUntitledFile(NSApplication app);

        boolean applicationShouldHandleReopen_hasVisibleWindows(NSApplication app, boolean flag);

        NSUInteger applicationShouldTerminate(NSApplication app);

        boolean applicationShouldTerminateAfterLastWindowClosed(NSApplication app);

        void applicationWillTerminate(NSNotification notification);
    }

    public enum NSApplicationActivationPolicy {
        NSApplicationActivationPolicyRegular,
        NSApplicationActivationPolicyAccessory,
        NSApplicationActivationPolicyProhibited
    }
}
