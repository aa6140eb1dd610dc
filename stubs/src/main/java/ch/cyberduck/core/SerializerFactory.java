/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.PlistSerializer;
import ch.cyberduck.core.serializer.Serializer;

/**
 * Makes serializers into property list dictionaries
 */
public final class SerializerFactory {

    private SerializerFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Serializer<T> get() {
        return (Serializer<T>) new PlistSerializer();
    }
}
