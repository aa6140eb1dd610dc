/*
 * Base bridged object whose subclasses must provide setup and a token-based disconnect.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSObject;

public abstract class FileProviderExtension extends NSObject {

    public abstract void setup();

    public abstract void disconnect(String token);
}
