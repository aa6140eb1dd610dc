/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NSArray extends NSObject {
    protected final List<NSObject> objects;

    protected NSArray() {
        this(new ArrayList<>());
    }

    protected NSArray(final List<NSObject> objects) {
        this.objects = objects;
    }

    public static NSArray array() {
        return new NSArray();
    }

    public static NSArray arrayWithObject(final NSObject object) {
        return arrayWithObjects(object);
    }

    public static NSArray arrayWithObjects(final NSObject... objects) {
        final List<NSObject> list = new ArrayList<>();
        Collections.addAll(list, objects);
        return new NSArray(list);
    }

    public static NSArray arrayWithObjects(final String... strings) {
        final List<NSObject> list = new ArrayList<>();
        for(String s : strings) {
            list.add(NSString.stringWithString(s));
        }
        return new NSArray(list);
    }

    public NSObject lastObject() {
        return objects.isEmpty() ? null : objects.get(objects.size() - 1);
    }

    public NSEnumerator objectEnumerator() {
        return new NSEnumerator(new ArrayList<>(objects).iterator());
    }

    @Override
    public String toString() {
        return objects.toString();
    }
}
