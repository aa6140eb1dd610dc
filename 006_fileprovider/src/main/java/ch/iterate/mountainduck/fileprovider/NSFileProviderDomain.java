package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.BackgroundActionState;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public abstract class NSFileProviderDomain extends NSObject {
    public static final _Class CLASS = Rococoa.createClass("NSFileProviderDomain", _Class.class);

    private static final Logger log = LogManager.getLogger(NSFileProviderDomain.class.getName());

    public static final String USERINFO_UUID_KEY = "uuid";

    public static final class BookmarkFileProviderDomainPredicate implements Predicate<NSFileProviderDomain> {
        private final Host bookmark;

        public BookmarkFileProviderDomainPredicate(final Host bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public boolean test(final NSFileProviderDomain domain) {
            // Matches on the UUID from user info, or on the domain identifier when there is none,
            // as toUuid falls back.
            return StringUtils.equals(bookmark.getUuid(), NSFileProviderDomain.toUuid(domain));
        }
    }

    /**
     * Single entry dictionary mapping USERINFO_UUID_KEY to the bookmark UUID, read back by toUuid.
     */
    public static NSDictionary toUserInfo(final String uuid) {
        return NSDictionary.dictionaryWithObjectsForKeys(
                NSArray.arrayWithObjects(uuid),
                NSArray.arrayWithObjects(USERINFO_UUID_KEY)
        );
    }

    /**
     * @param domain Registered domain
     * @return UUID associated with domain
     */
    public static String toUuid(final NSFileProviderDomain domain) {
        // The selector check keeps older systems without userInfo on domains from failing the
        // call; those domains use the identifier fallback.
        if(domain.respondsToSelector(Foundation.selector("userInfo"))) {
            final NSDictionary dict = domain.userInfo();
            if(null == dict) {
                log.warn("No user info for domain {}", domain);
            }
            else {
                final NSObject uuid = dict.objectForKey(NSFileProviderDomain.USERINFO_UUID_KEY);
                if(null != uuid) {
                    return uuid.toString();
                }
            }
        }
        log.warn("No UUID in user info for domain {}", domain);
        // Fall back to domain identifier as UUID
        return domain.identifier();
    }

    /**
     * Create a new FileProvider domain from a bookmark configuration and generate display name.
     *
     * @param bookmark Bookmark configuration
     * @return New FileProvider domain
     * @throws BackgroundException Failure retrieving registered domains
     */
    public static NSFileProviderDomain create(final Host bookmark) throws BackgroundException {
        log.warn("No existing domain for {}", bookmark);
        final String baseDisplayName = BookmarkNameProvider.toString(bookmark);
        Predicate<NSFileProviderDomain> filter =
                candidate -> StringUtils.equals(candidate.displayName(), baseDisplayName);
        String suffix = StringUtils.EMPTY;
        // Each pass queries the registered domains again, so n taken names cost n+1 lookups.
        for(int i = 1; null != find(bookmark, filter); i++) {
            suffix = String.format("-%d", i);
            log.debug("Append with suffix {} for {}", suffix, baseDisplayName);
            final String proposedDisplayName = baseDisplayName + suffix;
            filter = candidate -> StringUtils.equals(candidate.displayName(), proposedDisplayName);
        }
        final String displayName = baseDisplayName + suffix;
        final NSFileProviderDomain domain = NSFileProviderDomain.domainWithIdentifier(bookmark.getUuid(), displayName);
        // Older systems lack setUserInfo; the domain then only carries the UUID as its identifier.
        if(domain.respondsToSelector(Foundation.selector("setUserInfo:"))) {
            domain.setUserInfo(toUserInfo(bookmark.getUuid()));
        }
        log.debug("Created domain {} with identifier {} and display name {}", domain, domain.identifier(), domain.displayName());
        return domain;
    }

    /**
     * Find existing domain by matching bookmark UUID
     */
    public static NSFileProviderDomain find(final Host bookmark) throws BackgroundException {
        return find(bookmark, new BookmarkFileProviderDomainPredicate(bookmark));
    }

    public static NSFileProviderDomain find(final Host bookmark, final Predicate<NSFileProviderDomain> filter) throws BackgroundException {
        // Blocks until the file provider manager returns the list of registered domains.
        final NSArray result = (NSArray) CallbackFileProviderManager.sync(
                CallbackFileProviderManager::list,
                new CallbackFileProviderManager.CompletionHandlerTypeConverter(NSArray.class)
        ).await(BackgroundActionState.running);
        log.debug("Retrieved currently registered domains {}", result);

        final NSEnumerator enumerator = result.objectEnumerator();
        NSObject next;
        while((next = enumerator.nextObject()) != null) {
            final NSFileProviderDomain domain = Rococoa.cast(next, NSFileProviderDomain.class);
            // In test mode every registered domain is removed and none is ever returned, so find
            // always yields null and create starts fresh.
            if(HostPreferencesFactory.get(bookmark).getBoolean("fileprovider.testmode")) {
                try {
                    FileProviderCleanupService.remove(domain, 0);
                }
                catch(BackgroundException e) {
                    // Cleanup failure is logged and the loop goes on to the next domain.
                    log.warn("Failure {} cleaning up metadata storage for {}", e, bookmark);
                }
                continue;
            }
            if(filter.test(domain)) {
                log.debug("Found previously registered domain {}", domain);
                return domain;
            }
        }
        log.debug("No domain for {}", bookmark);
        return null;
    }

    public static NSFileProviderDomain domainWithIdentifier(final String identifier, final String name) {
        return CLASS.alloc().initWithIdentifier_displayName(identifier, name);
    }

    /**
     * Passes an empty user info dictionary, so toUuid falls back to the identifier for such
     * domains.
     */
    public static NSFileProviderDomain domainWithVolumeUrl(final String name, final NSURL volume) {
        return domainWithVolumeUrl(name, NSDictionary.dictionaryWithObjectsForKeys(
                NSArray.array(), NSArray.array()
        ), volume);
    }

    public static NSFileProviderDomain domainWithVolumeUrl(final String name, final NSDictionary userInfo, final NSURL volume) {
        return CLASS.alloc().initWithDisplayName_userInfo_volumeURL(name, userInfo, volume);
    }

    @SuppressWarnings({"UnusedReturnValue", "SpellCheckingInspection"})
    public interface _Class extends ObjCClass {
        NSFileProviderDomain alloc();
    }

    public abstract NSFileProviderDomain initWithIdentifier_displayName(String name, String displayName);

    public abstract NSFileProviderDomain initWithDisplayName_userInfo_volumeURL(String displayName, NSDictionary userInfo, NSURL volume);

    /**
     * The user-visible description of the domain.
     */
    public abstract String displayName();

    public abstract String identifier();

    public abstract boolean isHidden();

    public abstract boolean userEnabled();

    public abstract boolean isDisconnected();

    /**
     * Modes for testing the File Provider extension.
     *
     * @see NSFileProviderDomainTestingMode
     */
    public abstract int testingModes();

    public abstract void setTestingModes(int modes);

    /**
     * A data blob that was produced by your file provider
     * extension and is expected to never change for the lifetime of a domain's identifier.
     */
    public abstract NSData backingStoreIdentity();

    /**
     * Set YES if you support trash cleanup and retrieval of user-deleted items.
     */
    public abstract void setSupportsSyncingTrash(boolean sync);

    public abstract boolean supportsSyncingTrash();

    /**
     * Contains the UUID set with {@link #setUserInfo(NSDictionary)}
     */
    public abstract NSDictionary userInfo();

    /**
     * Store a dictionary to be returned via the userInfo method above
     */
    public abstract void setUserInfo(NSDictionary userInfo);

    /**
     * Unique identifier of the volume on which this domain is located
     */
    public abstract NSObject volumeUUID();

    /**
     * The known desktop and/or user directories that the FileProvider supports vending
     */
    public abstract int supportedKnownFolders();

    /**
     * The known desktop and/or user directories that the FileProvider is delegating from the
     * user's default FileProvider
     */
    public abstract int replicatedKnownFolders();

    @SuppressWarnings("unused")
    public static final class NSFileProviderKnownFolders {
        /**
         * Desktop folder located right below the root directory of the FileProvider.
         */
        public static final int NSFileProviderDesktop = (1 << 0);

        /**
         * Documents folder located right below the root directory of the FileProvider
         */
        public static final int NSFileProviderDocuments = (1 << 1);
    }

    /**
     * Integer values passed to domain removal; these are plain values, not bit flags.
     */
    public static final class NSFileProviderDomainRemovalMode {
        /**
         * Removal of the domain that deletes all content on disk and all
         * state that File Provider holds about the domain.
         */
        public static final int RemoveAll = 0;

        /**
         * Removal of the domain that preserves dirty user data.
         */
        public static final int PreserveDirtyUserData = 1;

        /**
         * Removal of the domain that preserves downloaded user data.
         */
        public static final int PreserveDownloadedUserData = 2;
    }

    /**
     * Bit flags combined with bitwise or for setTestingModes.
     */
    public static final class NSFileProviderDomainTestingMode {
        /**
         * The domain is always enabled and cannot be disconnected by underlying file system errors.
         */
        public static final int AlwaysEnabled = (1 << 0);

        /**
         * When in the testing mode, the domain will prompt users about errors and give them the
         * choice to press buttons.
         */
        public static final int Interactive = (1 << 1);
    }
}
