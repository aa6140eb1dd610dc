/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import java.util.Collection;
import java.util.Map;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * Serializer into a property list dictionary
 */
public class PlistSerializer implements Serializer<NSDictionary> {

    private final NSDictionary dict = new NSDictionary();

    @Override
    public void setStringForKey(final String value, final String key) {
        if(null == value) {
            return;
        }
        dict.put(key, new NSString(value));
    }

    @Override
    public void setObjectForKey(final Serializable value, final String key) {
        if(null == value) {
            return;
        }
        dict.put(key, (NSObject) value.serialize(new PlistSerializer()));
    }

    @Override
    public <O extends Serializable> void setListForKey(final Collection<O> value, final String key) {
        if(null == value) {
            return;
        }
        final NSArray list = new NSArray(value.size());
        int i = 0;
        for(O o : value) {
            list.setValue(i++, (NSObject) o.serialize(new PlistSerializer()));
        }
        dict.put(key, list);
    }

    @Override
    public void setStringListForKey(final Collection<String> value, final String key) {
        if(null == value) {
            return;
        }
        final NSArray list = new NSArray(value.size());
        int i = 0;
        for(String s : value) {
            list.setValue(i++, new NSString(s));
        }
        dict.put(key, list);
    }

    @Override
    public void setMapForKey(final Map<String, String> value, final String key) {
        if(null == value) {
            return;
        }
        final NSDictionary map = new NSDictionary();
        for(Map.Entry<String, String> entry : value.entrySet()) {
            if(null != entry.getValue()) {
                map.put(entry.getKey(), new NSString(entry.getValue()));
            }
        }
        dict.put(key, map);
    }

    @Override
    public NSDictionary getSerialized() {
        return dict;
    }
}
