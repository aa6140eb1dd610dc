/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.IOException;
import java.io.OutputStream;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Writes an object as XML property list file
 */
public class PlistWriter<T extends Serializable> {

    public void write(final T item, final Local file) throws AccessDeniedException {
        final NSDictionary dict = (NSDictionary) item.serialize(new PlistSerializer());
        try(OutputStream out = file.getOutputStream(false)) {
            PropertyListParser.saveAsXML(dict, out);
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Failure writing %s", file.getAbsolute()), e);
        }
    }
}
