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
