/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * Reads values from a property list dictionary
 */
public class PlistDeserializer {

    private final NSDictionary dict;

    public PlistDeserializer(final NSDictionary dict) {
        this.dict = dict;
    }

    /**
     * @return Dictionary or null if the object is none
     */
    public static NSDictionary toDictionary(final Object serialized) {
        if(serialized instanceof NSDictionary) {
            return (NSDictionary) serialized;
        }
        return null;
    }

    public boolean containsKey(final String key) {
        return dict.containsKey(key);
    }

    public String stringForKey(final String key) {
        final NSObject value = dict.objectForKey(key);
        if(null == value) {
            return null;
        }
        return value.toJavaObject().toString();
    }

    public NSDictionary objectForKey(final String key) {
        return toDictionary(dict.objectForKey(key));
    }

    public List<String> stringListForKey(final String key) {
        final NSObject value = dict.objectForKey(key);
        if(!(value instanceof NSArray)) {
            return null;
        }
        final List<String> list = new ArrayList<>();
        for(NSObject o : ((NSArray) value).getArray()) {
            list.add(o.toJavaObject().toString());
        }
        return list;
    }

    public Map<String, String> mapForKey(final String key) {
        final NSObject value = dict.objectForKey(key);
        if(!(value instanceof NSDictionary)) {
            return null;
        }
        final Map<String, String> map = new HashMap<>();
        for(Map.Entry<String, NSObject> entry : ((NSDictionary) value).entrySet()) {
            map.put(entry.getKey(), entry.getValue().toJavaObject().toString());
        }
        return map;
    }
}
