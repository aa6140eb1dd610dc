/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

/**
 * An object that writes its fields into a serializer
 */
public interface Serializable {
    /**
     * @return The serialized form, {@link Serializer#getSerialized()}
     */
    <T> Object serialize(Serializer<T> dict);
}
