/*
 * Enumerator over items pending synchronization that adds domainVersion(). That returns a version
 * object whose next() returns another object of the same type.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSObject;

/**
 * Enumerator for the set of items pending synchronization.
 */
public abstract class NSFileProviderPendingSetEnumerator extends NSFileProviderEnumerator {
    public abstract NSFileProviderDomainVersion domainVersion();

    public abstract class NSFileProviderDomainVersion extends NSObject {
        public abstract NSFileProviderDomainVersion next();
    }
}
