/*
 * Binds Foundation's NSError class through Rococoa and adds file provider error codes and
 * factories. The static helpers forward to class methods on that binding. errorWithCode builds an
 * error in the file provider error domain from an int code and optional user info.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNumber;

import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSError;
import org.rococoa.cocoa.foundation.NSInteger;

@SuppressWarnings({"UnsupportedLanguage", "SpellCheckingInspection"})
public abstract class NSFileProviderError extends NSError {

    // The class object is NSError itself, so the file provider factory methods below are resolved
    // as class methods on NSError and their results are typed as this subclass.
    public static final _Class CLASS = Rococoa.createClass("NSError", _Class.class);

    // This positive code and the two further down are Foundation Cocoa error domain codes, whereas
    // the negative codes belong to the file provider domain that errorWithCode uses.
    public static final int NSFeatureUnsupportedError = 3328;


    public static final int NSFileProviderErrorNoSuchItem = -1005;
    public static final int NSFileProviderErrorServerUnreachable = -1004;
    public static final int NSFileProviderErrorSyncAnchorExpired = -1002;
    // Shares its value with the sync anchor code, so an expired page and an expired sync anchor
    // carry the same code.
    public static final int NSFileProviderErrorPageExpired = NSFileProviderErrorSyncAnchorExpired;
    public static final int NSFileProviderErrorDirectoryNotEmpty = -1007;
    public static final int NSFileProviderErrorProviderNotFound = -2001;
    public static final int NSFileProviderErrorProviderTranslocated = -2002;
    public static final int NSFileProviderErrorOlderExtensionVersionRunning = -2003;
    public static final int NSFileProviderErrorNewerExtensionVersionFound = -2004;
    public static final int NSFileProviderErrorCannotSynchronize = -2005;

    public static final int NSFileProviderErrorDeletionRejected = -1006;
    public static final int NSFileProviderErrorFilenameCollision = -1001;
    public static final int NSFileProviderErrorInsufficientQuota = -1003;
    public static final int NSFileProviderErrorNotAuthenticated = -1000;
    public static final int NSFileProviderErrorUnsyncedEdits = -2007;
    public static final int NSFileProviderErrorNonEvictable = -2008;
    public static final int NSFileProviderErrorVersionNoLongerAvailable = -2009;

    public static final int NSUserCancelledError = 3072;

    public static final int NSFileReadNoPermissionError = 257;

    public static final int NSFileProviderErrorExcludedFromSync = -2010;

    public interface _Class extends ObjCClass {
        NSFileProviderError errorWithDomain_code_userInfo(String domain, NSInteger code, NSDictionary dict);

        NSFileProviderError fileProviderErrorForNonExistentItemWithIdentifier(String identifier);

        NSFileProviderError fileProviderErrorForCollisionWithItem(NSFileProviderItem item);

        /**
         * Returns an error that indicates that the item's deletion was rejected.
         */
        NSFileProviderError fileProviderErrorForRejectedDeletionOfItem(NSFileProviderItem item);
    }

    // Each of these three helpers only delegates to the matching class method on CLASS.
    public static NSFileProviderError fileProviderErrorForNonExistentItemWithIdentifier(final String identifier) {
        return CLASS.fileProviderErrorForNonExistentItemWithIdentifier(identifier);
    }

    public static NSFileProviderError fileProviderErrorForRejectedDeletionOfItem(final NSFileProviderItem item) {
        return CLASS.fileProviderErrorForRejectedDeletionOfItem(item);
    }

    public static NSFileProviderError fileProviderErrorForCollisionWithItem(final NSFileProviderItem item) {
        return CLASS.fileProviderErrorForCollisionWithItem(item);
    }

    // Passes null user info, so the error carries only its domain and code.
    public static NSFileProviderError errorWithCode(final int code) {
        return errorWithCode(code, null);
    }

    public static NSFileProviderError errorWithCode(final int code, final NSDictionary dict) {
        return errorWithCodeInDomain("NSFileProviderErrorDomain", code, dict);
    }

    public static NSFileProviderError errorWithCodeInDomain(final String domain, final int code, final NSDictionary dict) {
        // The int is boxed in an NSNumber and read back as an NSInteger, which is the native width
        // the Objective-C initializer takes for its code.
        return CLASS.errorWithDomain_code_userInfo(domain, NSNumber.numberWithInt(code).integerValue(), dict);
    }
}
