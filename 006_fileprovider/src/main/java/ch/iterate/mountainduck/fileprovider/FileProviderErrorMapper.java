/*
 * Translates between the sync layer's BackgroundException failures and the file provider error
 * objects handed back to the system, in both directions. toError first builds a userInfo
 * dictionary from the failure's message and details. It then classifies the failure with the
 * shared diagnostics instance and picks an error code per category, refining some categories by
 * concrete exception type, operation, item identifier or OS version. fromError goes the other way:
 * it joins the NSError's localized texts into one message and chooses an exception type by error
 * code, falling back to LocalAccessDeniedException. Both directions write an entry to the audit
 * logger on each call.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSFileManager;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.StringAppender;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConflictException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.iterate.mountainduck.exception.DirectoryNotEmptyException;
import ch.iterate.mountainduck.exception.FileAlreadyExistsException;
import ch.iterate.mountainduck.fs.ReachabilityOfflineException;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncOperationExcludeException;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.cocoa.foundation.NSError;

public class FileProviderErrorMapper {
    private static final Logger log = LogManager.getLogger(FileProviderErrorMapper.class.getName());
    /**
     * Named audit.fs rather than after the class, so mapping records are kept apart from ordinary
     * class logging; toError and fromError each write to it on every call.
     */
    private static final Logger audit = LogManager.getLogger("audit.fs");

    /**
     * Per-instance classifier used only by toError; the static toUserInfo and fromError do not
     * depend on it.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics
            = new DefaultFailureDiagnostics();

    /**
     * The description is the message followed by the short detail (getDetail(false)), while the
     * failure reason is the full detail (getDetail(true)).
     */
    public static NSDictionary toUserInfo(final BackgroundException failure) {
        final StringAppender description = new StringAppender().append(failure.getMessage());
        description.append(failure.getDetail(false));
        final String reason = failure.getDetail(true);
        return toUserInfo(description.toString(), reason);
    }

    /**
     * Values and keys are paired by position, so both arrays must list description before reason.
     */
    public static NSDictionary toUserInfo(final String description, final String reason) {
        return NSDictionary.dictionaryWithObjectsForKeys(
                NSArray.arrayWithObjects(description, reason),
                NSArray.arrayWithObjects("NSLocalizedDescription", "NSLocalizedFailureReason"));
    }

    /**
     * Convenience overload that fixes the operation to list, so an AccessDeniedException here
     * never gets the read-permission code. The logged and returned error can be null for some skip
     * failures.
     */
    public NSFileProviderError toError(final String itemIdentifier, final BackgroundException e) {
        final NSFileProviderError error = toError(Operation.list, itemIdentifier, e);
        log.warn("Return error {} for {} with failure {}", error, itemIdentifier, e);
        return error;
    }

    /**
     * The operation only matters for access-denied failures in the application category, and the
     * identifier only for not-found failures and logging. The result is null for skip failures
     * that are neither a SyncOperationExcludeException nor a ReachabilityOfflineException, so
     * callers must handle null.
     */
    public NSFileProviderError toError(final Operation operation, final String itemIdentifier, final BackgroundException e) {
        // Map exception to `NSFileProviderError` type
        audit.warn("Map failure {}, itemidentifier={}", e.toString(), itemIdentifier);
        // Built once and attached to most returned errors; the error for a missing ordinary item
        // is built from the identifier alone and does not carry it.
        final NSDictionary userInfo = toUserInfo(e);
        // The returned category selects the case below; any category without its own case takes
        // the generic default.
        switch(diagnostics.determine(e)) {
            case network:
                // Server unreachable
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorServerUnreachable, userInfo);
            case quota:
                // Insufficient quota
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorInsufficientQuota, userInfo);
            case application:
                // The type checks run in this order and the first match wins, so the order decides
                // the code for an exception that matches more than one type.
                if(e instanceof DirectoryNotEmptyException) {
                    // Directory not empty
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorDirectoryNotEmpty, userInfo);
                }
                if(e instanceof FileAlreadyExistsException) {
                    log.warn("Notify filename collision for {} with failure {}", itemIdentifier, e);
                    // Filename collision
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorFilenameCollision, userInfo);
                }
                // Gets the same collision code as FileAlreadyExistsException, but without the
                // warning log.
                if(e instanceof ConflictException) {
                    // Filename collision
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorFilenameCollision, userInfo);
                }
                // The working-set and trash containers both yield the same opaque Cocoa-domain
                // error; any other identifier yields the system's non-existent-item error for that
                // identifier.
                if(e instanceof NotfoundException) {
                    if(Objects.equals(itemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                        // There is no concept of reading items from the working set.
                        // We are allowed to return an opaque error here:
                        return NSFileProviderError.errorWithCodeInDomain("NSCocoaErrorDomain", 3328, userInfo);
                    }
                    if(Objects.equals(itemIdentifier, "NSFileProviderTrashContainerItemIdentifier")) {
                        // There is no concept of deleting or reading items from the trash.
                        // We are allowed to return an opaque error here:
                        return NSFileProviderError.errorWithCodeInDomain("NSCocoaErrorDomain", 3328, userInfo);
                    }
                    return NSFileProviderError.fileProviderErrorForNonExistentItemWithIdentifier(itemIdentifier);
                }
                // Only a read gets the Cocoa read-permission error. Any other operation leaves the
                // inner switch and falls to the cannot-synchronize code below, like any other
                // application failure.
                if(e instanceof AccessDeniedException) {
                    switch(operation) {
                        case read:
                            // Cocoa file read error
                            return NSFileProviderError.errorWithCodeInDomain("NSCocoaErrorDomain", NSFileProviderError.NSFileReadNoPermissionError, userInfo);
                        default:
                            break;
                    }
                }
                // Cannot synchronize
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
            case login:
                // Not authenticated
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorNotAuthenticated, userInfo);
            // Same code as the default case, but without the warning log.
            case cancel:
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
            case skip:
                if(e instanceof SyncOperationExcludeException) {
                    // String.matches tests the whole version string, so "12.6" matches and falls
                    // back to cannot-synchronize, while "13.1" does not match and gets
                    // excluded-from-sync.
                    if(Factory.Platform.osversion.matches("(10|11|12)\\..*")) {
                        // Excluded from sync error code not available before macOS 13
                        return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
                    }
                    log.warn("Exclude {} from sync for failure {}", itemIdentifier, e);
                    // Excluded from sync
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorExcludedFromSync, userInfo);
                }
                // An offline reachability failure is reported with the same code as the network
                // category.
                if(e instanceof ReachabilityOfflineException) {
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorServerUnreachable, userInfo);
                }
                // No error object is produced, so the caller receives null for this failure.
                log.warn("Return null error for {} with failure {}", itemIdentifier, e);
                return null;
            // Every failure in this category is treated as excluded from sync, whatever its type,
            // with the same version gate as the skip case.
            case unsupported:
                if(Factory.Platform.osversion.matches("(10|11|12)\\..*")) {
                    // Excluded from sync error code not available before macOS 13
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
                }
                log.warn("Exclude {} from sync for failure {}", itemIdentifier, e);
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorExcludedFromSync, userInfo);
            // Uses the same Cocoa-domain read-permission code as an access-denied read.
            case antivirus:
                return NSFileProviderError.errorWithCodeInDomain("NSCocoaErrorDomain", NSFileProviderError.NSFileReadNoPermissionError, userInfo);
            default: {
                log.warn("Return generic error for {} with failure {}", itemIdentifier, e);
                // Generic error code with no requirements on user action
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
            }
        }
    }

    /**
     * A null error yields a LocalAccessDeniedException with no message. Otherwise the message
     * collects the localized description, failure reason and recovery suggestion, plus
     * NSDebugDescription from userInfo when it is present.
     */
    public static BackgroundException fromError(NSError error) {
        if(null == error) {
            audit.warn("Map null error");
            return new LocalAccessDeniedException();
        }
        final StringAppender message = new StringAppender();
        message.append(error.localizedDescription());
        message.append(error.localizedFailureReason());
        message.append(error.localizedRecoverySuggestion());
        // The presence check keeps description() from being called on a missing entry; the same
        // key is then looked up a second time.
        if(error.userInfo().objectForKey("NSDebugDescription") != null) {
            message.append(error.userInfo().objectForKey("NSDebugDescription").description());
        }
        audit.warn("Map error with domain {} code {} and description {}", error.domain(), error.code(), message);
        // Dispatch uses the numeric code only; the domain is logged but not compared, so an equal
        // code from any domain maps the same way.
        switch(error.code().intValue()) {
            case NSFileProviderError.NSFileProviderErrorUnsyncedEdits:
                return new ConflictException(message.toString());
            // The anonymous subclass builds its help text each time getHelp is called. It uses the
            // application.name preference and the display name that NSFileManager gives for
            // /Applications.
            case NSFileProviderError.NSFileProviderErrorProviderTranslocated: {
                // Provider translocated
                return new LocalAccessDeniedException(message.toString()) {
                    @Override
                    public String getHelp() {
                        return String.format("Move %s to the %s folder",
                                PreferencesFactory.get().getProperty("application.name"),
                                NSFileManager.defaultManager().displayNameAtPath("/Applications"));
                    }
                };
            }
            case NSFileProviderError.NSFeatureUnsupportedError:
                // Feature unsupported
                return new UnsupportedException(message.toString());
            // Unlisted codes fall through to the generic exception below, which carries the
            // collected message.
            default:
                break;
        }
        // Generic error code with no requirements on user action
        return new LocalAccessDeniedException(message.toString());
    }
}
