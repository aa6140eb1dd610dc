/*
 * Abstract binding that exposes a service name and a method receiving a connection as a native ID.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ID;

public abstract class NSFileProviderService extends NSObject {

    public abstract void getFileProviderConnection(final ID connection);

    public abstract String name();
}
