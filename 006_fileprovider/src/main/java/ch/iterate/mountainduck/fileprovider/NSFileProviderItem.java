/*
 * Rococoa binding for a native file provider item. Each abstract getter and setter maps to an
 * accessor on the native object, so item metadata such as the identifiers, filename, size, dates,
 * sync state, version and flags lives on the native side and has no Java field. The nested UTType
 * wraps the native type class and resolves its constants when the class loads. The nested final
 * classes hold the int values that are passed to setCapabilities, setFileSystemFlags and
 * setContentPolicy.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSDate;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNumber;
import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public abstract class NSFileProviderItem extends NSObject {

    public abstract String itemIdentifier();

    public abstract void setItemIdentifier(String itemIdentifier);

    /**
     * Pairs with itemIdentifier to place the item under its container. The reserved container
     * identifiers in NSFileProviderItemIdentifier can serve as the parent.
     */
    public abstract String parentItemIdentifier();

    public abstract void setParentItemIdentifier(String parentItemIdentifier);

    // Type of a single item.
    public abstract static class UTType extends NSObject {

        /**
         * Class-side methods of the native type class. They are reached only through CLASS, never
         * on an instance.
         */
        public interface _Class extends ObjCClass {
            UTType typeWithIdentifier(final String identifier);

            UTType typeWithMIMEType(final String mime);

            UTType typeWithFilenameExtension(final String extension);
        }

        /**
         * Must stay declared above the constants below. Their initializers call
         * createWithIdentifier, which dereferences CLASS, and static fields initialize in textual
         * order, so moving CLASS lower would raise a NullPointerException when the class loads.
         */
        private static final _Class CLASS = Rococoa.createClass("UTType", _Class.class);
        // Returns a type object to denote a universal type for arbitrary, unstructured binary data.
        public static final UTType UTTypeData = createWithIdentifier("public.data");

        /**
         * Native type for directories, resolved once from its identifier string and shared by all
         * callers.
         */
        public static final UTType UTTypeFolder = createWithIdentifier("public.folder");

        /**
         * Type for symbolic links. It matches an item that also carries a symlinkTargetPath.
         */
        public static final UTType UTTypeSymbolicLink = createWithIdentifier("public.symlink");

        /**
         * Bundle-style directories the system presents as a single file.
         */
        public static final UTType UTTypePackage = createWithIdentifier("com.apple.package");

        public static final UTType UTTypeAliasFile = createWithIdentifier("com.apple.alias-file");

        /**
         * Delegates to the native class method, so the result is whatever the native type lookup
         * returns for that identifier.
         */
        public static UTType createWithIdentifier(final String identifier) {
            return CLASS.typeWithIdentifier(identifier);
        }

        /**
         * Resolves a type from a MIME string through the native class method, with no validation
         * in Java.
         */
        public static UTType createWithMimeType(final String mime) {
            return CLASS.typeWithMIMEType(mime);
        }

        /**
         * Takes an extension without a leading dot and maps it through the native class method.
         */
        public static UTType createWithFilenameExtension(final String extension) {
            return CLASS.typeWithFilenameExtension(extension);
        }

        public abstract UTType init(final String identifier);

        public abstract String identifier();

        /**
         * Unlike isSubtypeOfType, conformance also holds when both objects denote the same type.
         */
        public abstract boolean conformsToType(final UTType type);

        public abstract boolean isSubtypeOfType(final UTType type);

        public abstract boolean isSupertypeOfType(final UTType type);

        /**
         * True for types the system synthesized rather than declared, such as one returned for an
         * unregistered filename extension.
         */
        public abstract boolean isDynamic();
    }

    public abstract UTType contentType();

    public abstract void setContentType(final UTType type);

    public abstract String filename();

    public abstract void setFilename(String filename);

    /**
     * Boxed as NSNumber so an object crosses to the native side rather than a primitive.
     */
    public abstract NSNumber documentSize();

    public abstract void setDocumentSize(NSNumber size);

    public abstract NSNumber childItemCount();

    public abstract void setChildItemCount(NSNumber count);

    public abstract NSDate creationDate();

    public abstract void setCreationDate(NSDate date);

    public abstract NSDate contentModificationDate();

    public abstract void setContentModificationDate(NSDate date);

    public abstract NSDate lastUsedDate();

    public abstract void setLastUsedDate(NSDate date);

    public abstract NSData tagData();

    public abstract void setTagData(final NSData data);

    /**
     * The upload and download flags and errors below together describe sync state that the system
     * shows for the item.
     */
    public abstract void setUploaded(boolean uploaded);

    public abstract void setUploading(boolean uploading);

    public abstract boolean isUploading();

    public abstract void setUploadingError(final NSFileProviderError error);

    public abstract boolean isUploaded();

    public abstract void setDownloaded(boolean downloaded);

    public abstract void setDownloadingError(final NSFileProviderError error);

    public abstract void setMostRecentVersionDownloaded(boolean mostRecentVersionDownloaded);

    public abstract boolean isDownloaded();

    public abstract void setShared(boolean shared);

    public abstract void setSharedByCurrentUser(boolean sharedByCurrentUser);

    /**
     * Takes the content and metadata version pair built in NSFileProviderItemVersion.
     */
    public abstract void setItemVersion(final NSFileProviderItemVersion itemVersion);

    public abstract String symlinkTargetPath();

    public abstract void setSymlinkTargetPath(final String symlinkTargetPath);

    public abstract void setUserInfo(final NSDictionary userInfo);

    public abstract void setExtendedAttributes(final NSDictionary extendedAttributes);

    /**
     * Each constant is one bit, and a mask is built with OR before it goes to setCapabilities. For
     * example, Reading, Renaming and Deleting give 1 | 8 | 32 = 41. Some names share a bit:
     * ContentEnumerating equals Reading and AddingSubItems equals Writing, the same bits read for
     * folders instead of files.
     */
    public static final class NSFileProviderItemCapabilities {
        public static final int NSFileProviderItemCapabilitiesAllowsReading = 1 << 0;
        public static final int NSFileProviderItemCapabilitiesAllowsWriting = 1 << 1;

        public static final int NSFileProviderItemCapabilitiesAllowsReparenting = 1 << 2;
        public static final int NSFileProviderItemCapabilitiesAllowsRenaming = 1 << 3;
        public static final int NSFileProviderItemCapabilitiesAllowsTrashing = 1 << 4;
        public static final int NSFileProviderItemCapabilitiesAllowsDeleting = 1 << 5;
        public static final int NSFileProviderItemCapabilitiesAllowsEvicting = 1 << 6;
        public static final int NSFileProviderItemCapabilitiesAllowsExcludingFromSync = 1 << 7;

        /**
         * @see #NSFileProviderItemCapabilitiesAllowsAddingSubItems
         */
        public static final int NSFileProviderItemCapabilitiesAllowsContentEnumerating = NSFileProviderItemCapabilitiesAllowsReading;

        public static final int NSFileProviderItemCapabilitiesAllowsAddingSubItems = 1 << 1;

        /**
         * Evaluates to 1 | 1 | 2 | 8 | 4 | 16 | 32 = 63, because the repeated Reading bit adds
         * nothing. It leaves out Evicting (64) and ExcludingFromSync (128).
         */
        @Deprecated
        public static final int NSFileProviderItemCapabilitiesAllowsAll =
                NSFileProviderItemCapabilitiesAllowsReading
                        | NSFileProviderItemCapabilitiesAllowsContentEnumerating
                        | NSFileProviderItemCapabilitiesAllowsWriting
                        | NSFileProviderItemCapabilitiesAllowsRenaming
                        | NSFileProviderItemCapabilitiesAllowsReparenting
                        | NSFileProviderItemCapabilitiesAllowsTrashing
                        | NSFileProviderItemCapabilitiesAllowsDeleting;
    }

    public abstract void setCapabilities(int flags);

    /**
     * Bits are not in name order: executable is 1, readable 2, writable 4, hidden 8 and extension
     * hidden 16. A readable and writable file is 2 | 4 = 6.
     */
    public static final class NSFileProviderFileSystemFlags {
        public static final int NSFileProviderFileSystemFlagsUserReadable = 1 << 1;
        public static final int NSFileProviderFileSystemFlagsUserWritable = 1 << 2;
        public static final int NSFileProviderFileSystemFlagsUserExecutable = 1 << 0;
        public static final int NSFileProviderFileSystemHidden = 1 << 3;
        public static final int NSFileProviderFileSystemPathExtensionHidden = 1 << 4;
    }

    /**
     * Returns the combined mask. Test one flag with (flags & flag) != 0, not by equality.
     */
    public abstract int fileSystemFlags();

    public abstract void setFileSystemFlags(final int flags);

    public abstract void setDecorations(final NSArray decorations);

    /**
     * Plain values, not bits, so exactly one is passed to setContentPolicy and they are never
     * ORed.
     */
    public static final class NSFileProviderContentPolicy {
        /**
         * This defaults to the content policy of the parent item.
         * If set on an item without a parent (such as the root container), the behavior of
         * NSFileProviderContentPolicyDownloadLazily is implied.
         */
        public static final int inherited = 0;

        /**
         * The system is free to manage the materialization state of items whose effective content policy is set to this option.
         * If you expect the item to be accessed (with NSFileManager, for instance), instruct the system to download it beforehand (like NSFileProviderManager.startProvidingItem(at:completionHandler:), for instance).
         */
        public static final int downloadLazily = 1;

        /**
         * The system will discard the materialized item whenever the remote item updates.
         * The file provider can keep it downloaded, but as soon as this item gets replaced by a new version on the server side, the materialized item is eligible for eviction.
         */
        public static final int downloadLazilyAndEvictOnRemoteUpdate = 2;
        public static final int downloadEagerlyAndKeepDownloaded = 3;
    }

    /**
     * Returns one of the NSFileProviderContentPolicy values.
     */
    public abstract int contentPolicy();

    public abstract void setContentPolicy(int contentPolicy);
}
