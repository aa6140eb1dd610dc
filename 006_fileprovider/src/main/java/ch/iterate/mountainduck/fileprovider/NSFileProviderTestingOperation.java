/*
 * Wraps a native testing operation whose type() returns an int. The nested enum names eight
 * operation kinds, from ingestion to collisionResolution.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSObject;

public abstract class NSFileProviderTestingOperation extends NSObject {

    public abstract int type();

    public enum NSFileProviderTestingOperationType {
        ingestion,
        lookup,
        creation,
        modification,
        deletion,
        contentFetch,
        childrenEnumeration,
        collisionResolution
    }
}
