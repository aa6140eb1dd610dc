/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.InputStream;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Reads a property list file (XML or binary) with a dictionary at its root
 */
public abstract class PlistReader<T> implements Reader<T> {

    @Override
    public T read(final Local file) throws AccessDeniedException {
        final NSObject root;
        try(InputStream in = file.getInputStream()) {
            root = PropertyListParser.parse(in);
        }
        catch(AccessDeniedException e) {
            throw e;
        }
        catch(Exception e) {
            throw new LocalAccessDeniedException(String.format("Failure parsing property list %s", file.getAbsolute()), e);
        }
        if(!(root instanceof NSDictionary)) {
            return null;
        }
        return this.deserialize((NSDictionary) root);
    }

    protected abstract T deserialize(NSDictionary dict);
}
