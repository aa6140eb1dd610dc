/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * An ID names a host-side object. Headless, the host-side object is a Java object: the id resolves
 * back to it, and it keeps the properties a binding sets on it, so that they read back, and the name
 * of its host class.
 */
package org.rococoa;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ID {
    /**
     * Ids here count up from 0x1000 and never name memory, while real ids hold pointers to host
     * objects.
     */
    private static final AtomicLong next = new AtomicLong(0x1000L);

    /**
     * Objects named by an id. Weak, as the host side does not keep a Java object alive.
     */
    private static final Map<Long, Reference<Object>> objects = new ConcurrentHashMap<>();

    private static final Map<String, ID> globals = new ConcurrentHashMap<>();

    private final long value;

    /**
     * State of the host-side object, shared by every binding cast onto this id
     */
    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());

    /**
     * Name of the host class of the object, null when not known
     */
    private volatile String type;

    private ID(final long value) {
        this.value = value;
    }

    /**
     * @return New id naming the given object
     */
    static ID register(final Object target) {
        final ID id = new ID(next.getAndIncrement());
        if(null != target) {
            objects.put(id.value, new WeakReference<>(target));
        }
        return id;
    }

    void attach(final Object target) {
        objects.put(value, new WeakReference<>(target));
    }

    /**
     * The address of a global symbol of a loaded library. Headless, each symbol is a distinct
     * constant id.
     */
    public static ID getGlobal(final String libraryName, final String globalVarName) {
        return globals.computeIfAbsent(String.format("%s:%s", libraryName, globalVarName), k -> register(null));
    }

    /**
     * @return The Java object this id names or null
     */
    Object target() {
        final Reference<Object> reference = objects.get(value);
        return null == reference ? null : reference.get();
    }

    String type() {
        return type;
    }

    void type(final String name) {
        this.type = name;
    }

    public Map<String, Object> properties() {
        return properties;
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof ID)) {
            return false;
        }
        return value == ((ID) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.format("[ID 0x%x]", value);
    }
}
