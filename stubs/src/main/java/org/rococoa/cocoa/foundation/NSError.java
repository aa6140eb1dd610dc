/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A binding: domain, code and user info are the properties the error was made with; the localized
 * strings come from the user info as on the host.
 */
package org.rococoa.cocoa.foundation;

import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSObject;

public abstract class NSError extends NSObject {

    public abstract String domain();

    public abstract NSInteger code();

    /**
     * @return Details of the error, empty when it was made without
     */
    public NSDictionary userInfo() {
        final Object info = this.id().properties().get("userInfo");
        return info instanceof NSDictionary ? (NSDictionary) info : NSDictionary.dictionary();
    }

    public String localizedDescription() {
        final NSObject description = this.userInfo().objectForKey("NSLocalizedDescription");
        if(null == description) {
            return String.format("The operation couldn’t be completed. (%s error %s.)", this.domain(), this.code());
        }
        return description.toString();
    }

    public String localizedFailureReason() {
        final NSObject reason = this.userInfo().objectForKey("NSLocalizedFailureReason");
        return null == reason ? null : reason.toString();
    }

    public String localizedRecoverySuggestion() {
        final NSObject suggestion = this.userInfo().objectForKey("NSLocalizedRecoverySuggestion");
        return null == suggestion ? null : suggestion.toString();
    }

    @Override
    public String toString() {
        // The host's description also appends the user info when there is any; this stub leaves it
        // out.
        return String.format("Error Domain=%s Code=%s \"%s\"", this.domain(), this.code(), this.localizedDescription());
    }
}
