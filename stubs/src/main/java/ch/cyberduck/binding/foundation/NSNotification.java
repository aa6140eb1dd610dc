/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSNotification extends NSObject {
    private final String name;
    private final Object object;
    private final NSDictionary userInfo;

    protected NSNotification() {
        this(null, null, null);
    }

    private NSNotification(final String name, final Object object, final NSDictionary userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public static NSNotification notificationWithName(final String name, final String object) {
        return new NSNotification(name, object, null);
    }

    public static NSNotification notificationWithName_object_userInfo(final String name, final NSObject object, final NSDictionary userInfo) {
        return new NSNotification(name, object, userInfo);
    }

    public String name() {
        return name;
    }

    /**
     * @return Sender of the notification
     */
    public Object object() {
        return object;
    }

    /**
     * @return Details of the notification, an empty dictionary when there are none
     */
    public NSDictionary userInfo() {
        // An absent dictionary gives an empty one here; Foundation returns nil.
        return null == userInfo ? NSDictionary.dictionary() : userInfo;
    }

    @Override
    public String toString() {
        return String.format("%s %s", name, userInfo());
    }
}
