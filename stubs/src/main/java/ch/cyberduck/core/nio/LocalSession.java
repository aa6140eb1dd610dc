/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.UrlProvider;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Bulk;
import ch.cyberduck.core.features.CustomActions;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Home;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.PromptUrlProvider;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Restore;
import ch.cyberduck.core.features.Share;
import ch.cyberduck.core.features.Symlink;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.features.Upload;
import ch.cyberduck.core.features.Versioning;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.proxy.ProxyFinder;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.synchronization.DefaultComparisonService;
import ch.cyberduck.core.threading.CancelCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;

/**
 * Session with the folder-backed server. Every feature works on the local disk; remote paths are
 * absolute local paths.
 */
public class LocalSession extends ch.cyberduck.core.Session<FileSystem> {
    private static final Logger log = LogManager.getLogger(LocalSession.class.getName());

    public LocalSession(final Host host) {
        super(host);
    }

    /**
     * Fails when the folder named by the bookmark does not exist
     */
    @Override
    protected FileSystem connect(final ProxyFinder proxy, final HostKeyCallback key, final LoginCallback prompt, final CancelCallback cancel) throws BackgroundException {
        final java.nio.file.Path home = LocalHomeFeature.toLocal(host);
        if(!Files.isDirectory(home)) {
            throw new NotfoundException(String.format("Folder %s not found", home));
        }
        log.debug("Connected to folder {}", home);
        return FileSystems.getDefault();
    }

    @Override
    protected void logout() {
        log.debug("Disconnect from {}", host);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T _getFeature(final Class<T> type) {
        if(type == ListService.class) {
            return (T) new LocalListService(this);
        }
        if(type == Read.class) {
            return (T) new LocalReadFeature(this);
        }
        if(type == Write.class) {
            return (T) new LocalWriteFeature(this);
        }
        if(type == Upload.class) {
            return (T) new LocalUploadFeature(this);
        }
        if(type == Touch.class) {
            return (T) new LocalTouchFeature(this);
        }
        if(type == Directory.class) {
            return (T) new LocalDirectoryFeature(this);
        }
        if(type == Move.class) {
            return (T) new LocalMoveFeature(this);
        }
        if(type == Delete.class) {
            return (T) new LocalDeleteFeature(this);
        }
        if(type == Find.class) {
            return (T) new LocalFindFeature(this);
        }
        if(type == AttributesFinder.class) {
            return (T) new LocalAttributesFinderFeature(this);
        }
        if(type == Timestamp.class) {
            return (T) new LocalTimestampFeature(this);
        }
        if(type == UnixPermission.class) {
            return (T) new LocalUnixPermissionFeature(this);
        }
        if(type == Home.class) {
            return (T) new LocalHomeFeature(this);
        }
        if(type == Quota.class) {
            return (T) new LocalQuotaFeature(this);
        }
        if(type == Lock.class) {
            return (T) new LocalLockFeature(this);
        }
        if(type == Symlink.class) {
            return (T) new LocalSymlinkFeature(this);
        }
        if(type == Bulk.class) {
            return (T) new LocalBulkFeature();
        }
        if(type == UrlProvider.class) {
            return (T) new LocalUrlProvider(this);
        }
        if(type == Share.class || type == PromptUrlProvider.class) {
            return (T) new LocalShareFeature(this);
        }
        if(type == Versioning.class) {
            return (T) new LocalVersioningFeature(this);
        }
        if(type == Restore.class) {
            return (T) new LocalRestoreFeature(this);
        }
        if(type == CustomActions.class) {
            return (T) new LocalCustomActionsFeature(this);
        }
        if(type == ComparisonService.class) {
            return (T) new DefaultComparisonService(host.getProtocol());
        }
        return super._getFeature(type);
    }
}
