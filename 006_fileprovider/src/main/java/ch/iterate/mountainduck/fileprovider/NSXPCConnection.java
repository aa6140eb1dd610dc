/*
 * Abstract binding for a native XPC connection. It drives the connection's lifecycle, sets a
 * code-signing requirement, returns the remote proxy and registers interruption and invalidation
 * callbacks passed as native pointers.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSBundle;
import ch.cyberduck.binding.foundation.NSObject;

import com.sun.jna.Pointer;

import org.rococoa.ObjCObject;

public abstract class NSXPCConnection extends NSObject {

    public abstract void resume();

    public abstract void suspend();

    public abstract void activate();

    public abstract void invalidate();

    public abstract void setCodeSigningRequirementFromTeamIdentifier(final NSBundle teamIdentifier);

    public abstract ObjCObject remoteObjectProxy();

    public abstract void setInterruptionHandler(Pointer handler);

    public abstract void setInvalidationHandler(Pointer handler);
}
