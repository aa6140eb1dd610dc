/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Apple event or one of its parameters: parameters by keyword, and a string value.
 */
public class NSAppleEventDescriptor extends NSObject {
    private final String value;
    private final Map<Integer, NSAppleEventDescriptor> parameters = new ConcurrentHashMap<>();

    protected NSAppleEventDescriptor() {
        this(null);
    }

    private NSAppleEventDescriptor(final String value) {
        this.value = value;
    }

    /**
     * @return Descriptor of a string, e.g. the URL parameter of a get URL event
     */
    public static NSAppleEventDescriptor descriptorWithString(final String string) {
        return new NSAppleEventDescriptor(string);
    }

    /**
     * @return An event without value, its parameters set with setParamDescriptor_forKeyword
     */
    public static NSAppleEventDescriptor appleEvent() {
        return new NSAppleEventDescriptor(null);
    }

    public void setParamDescriptor_forKeyword(final NSAppleEventDescriptor descriptor, final int keyword) {
        parameters.put(keyword, descriptor);
    }

    /**
     * @return Parameter for the keyword or null
     */
    public NSAppleEventDescriptor paramDescriptorForKeyword(final int keyword) {
        return parameters.get(keyword);
    }

    public String stringValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("NSAppleEventDescriptor{%s %s}", value, parameters);
    }
}
