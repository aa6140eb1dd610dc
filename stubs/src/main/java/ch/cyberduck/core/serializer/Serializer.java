/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import java.util.Collection;
import java.util.Map;

/**
 * Writes key value pairs into a dictionary of type T. Null values are skipped.
 */
public interface Serializer<T> {

    void setStringForKey(String value, String key);

    void setObjectForKey(Serializable value, String key);

    <O extends Serializable> void setListForKey(Collection<O> value, String key);

    void setStringListForKey(Collection<String> value, String key);

    void setMapForKey(Map<String, String> value, String key);

    T getSerialized();
}
