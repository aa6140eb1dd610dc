/*
 * Mounts a remote bookmark as a filesystem. Each call goes either straight to the remote session
 * of the superclass or to a local cache, chosen per call by chained status services for create,
 * write, read and list. Outside online mode, changes applied to the cache are flagged in a
 * metadata store and handed to a sync queue, and a directory indexer refreshes cached listings in
 * the background. Queue, indexer and transfer events come back through the listener methods, which
 * recompute per-path states and refresh overlay badges while holding the badge service's monitor.
 * mount opens history, session, cache and queue before indexing starts, and unmount closes them
 * again.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.CertificateIdentityCallback;
import ch.cyberduck.core.CertificateStore;
import ch.cyberduck.core.CertificateTrustCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.HostPasswordStore;
import ch.cyberduck.core.HostUrlProvider;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.UrlProvider;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.io.Buffer;
import ch.cyberduck.core.io.DisabledStreamListener;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.QuarantineService;
import ch.cyberduck.core.local.QuarantineServiceFactory;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.download.IconUpdateSreamListener;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.DisabledDirectoryIndexer;
import ch.iterate.mountainduck.io.BufferReadStrategy;
import ch.iterate.mountainduck.service.CacheInvalidatingReloadService;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.DiskUsageService;
import ch.iterate.mountainduck.service.DiskUsageServiceFactory;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.ReloadServiceFactory;
import ch.iterate.mountainduck.service.VolumeIconService;
import ch.iterate.mountainduck.service.VolumeIconServiceFactory;
import ch.iterate.mountainduck.sync.LocalCacheFactory;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.history.FileHistoryFactory;
import ch.iterate.mountainduck.sync.indexer.BlockingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.RecursiveDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ReschedulingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ThreadedDirectoryIndexer;
import ch.iterate.mountainduck.sync.metadata.CachingMetadataService;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.DisabledMetadataService;
import ch.iterate.mountainduck.sync.metadata.ErrorListMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.MetadataStorageFactory;
import ch.iterate.mountainduck.sync.metadata.ThreadedMetadataService;
import ch.iterate.mountainduck.sync.option.DisabledSyncOption;
import ch.iterate.mountainduck.sync.option.SelectiveSyncOption;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.DefaultCacheDeleteCallback;
import ch.iterate.mountainduck.sync.queue.DefaultCachePlaceholderCallback;
import ch.iterate.mountainduck.sync.queue.DefaultIndexerIndexCallback;
import ch.iterate.mountainduck.sync.queue.DefaultQueueReadCallback;
import ch.iterate.mountainduck.sync.queue.DisabledSyncQueue;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueueFactory;
import ch.iterate.mountainduck.sync.status.BadgeFileStatusService;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;
import ch.iterate.mountainduck.sync.status.ChainedMountStatusService;
import ch.iterate.mountainduck.sync.status.LocalOnlyFilesStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.PreferencesMountStatusService;
import ch.iterate.mountainduck.sync.status.ReachabilityStatusService;
import ch.iterate.mountainduck.sync.status.StaticStatusService;
import ch.iterate.mountainduck.sync.status.SyncQueueStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Generic over the cache's inode type, which touch, mkdir and symlink return. It listens to its
 * own sync queue, registered in mount, and to the threaded indexer, registered in the
 * constructors. Both therefore call back into the listener methods below from their own threads.
 * Every badge update is serialized on the badge service's monitor.
 */
public abstract class SyncSessionFilesystem<Inode> extends PooledSessionFilesystem<Inode> implements SyncQueue.Listener, DirectoryIndexer.Listener {
    private static final Logger log = Logger.getLogger(SyncSessionFilesystem.class.getName());

    /**
     * Read on many calls rather than once, so preference changes such as the enqueue switches or
     * the badge parent refresh take effect without remounting.
     */
    private final Preferences preferences = PreferencesFactory.get();

    /**
     * Classifies failures so that mount can rethrow login and cancel failures, and error() can
     * record only application failures.
     */
    private final DefaultFailureDiagnostics diagnostics = new DefaultFailureDiagnostics();

    /**
     * A DisabledSyncQueue in online mode; otherwise the queue that carries cache changes to the
     * server. Its status also feeds badges, the mount status and reachability.
     */
    protected final SyncQueue queue;

    /**
     * Created in every mode, from the raw metadata stack rather than the error-list wrapper kept
     * in metadata. It holds file content, attributes, listings and lock ids under the bookmark's
     * cache directory.
     */
    protected final LocalCache<Inode> local;

    /**
     * Per-path sync state store. fileStatusChanged overwrites entries through reset, which returns
     * the previous state so unchanged badges are not refreshed. In online mode it reports remote
     * for every path.
     */
    private final FileStatusService badgeStatusService;

    /**
     * Flags per cache file (write, delete, rename, placeholder, lockid, error), keyed by the Local
     * file. A DisabledMetadataService in online mode, so writes and deletes of flags there have no
     * lasting effect on routing.
     */
    private final MetadataService<NSDictionary> metadata;

    /**
     * FileHistory.EMPTY in online mode. Opened in mount before the session mounts and closed in
     * unmount after the queue.
     */
    private final FileHistory history;

    /**
     * Chain of the preference-based mount status and a fixed synced state. It decides between the
     * remote and the cache for touch, mkdir, symlink, truncate, lock, unlock and invalidate.
     */
    private final FileStatusService createSwitch;

    /**
     * Adds the placeholder check between the preference status and the fixed synced state. This
     * lets writes, renames, deletes, attribute changes and getLock detect a cache entry whose
     * content was never downloaded.
     */
    private final FileStatusService writeSwitch;

    /**
     * Also consults reachability and has a fixed remote state as its last entry. It decides open,
     * close, find, type, getattr and read, where a remote or placeholder result sends the call
     * through the superclass.
     */
    private final FileStatusService readSwitch;

    /**
     * The read chain with a cache expiry check inserted after reachability. list routes a
     * directory through the remote listing when this chain answers remote or placeholder.
     */
    private final FileStatusService listSwitch;

    /**
     * Built on the queue and the bookmark. A local state from it is treated as offline: lock skips
     * the server, and the protected list throws a cancel that callers turn into a cache answer.
     */
    private final ReachabilityStatusService reachability;

    /**
     * Threaded wrapper over a blocking indexer that reports to indexerStatusChanged. list and
     * getattr reach it through DefaultIndexerIndexCallback when a cached listing has expired.
     */
    private final DirectoryIndexer indexer;

    /**
     * Recursive, rescheduling wrapper around indexer. mount starts it on the workdir and unmount
     * shuts it down. In online mode indexer and scheduler are the same disabled instance.
     */
    private final DirectoryIndexer scheduler;

    private final FileBadgeService badge;

    private final QuarantineService quarantineService = QuarantineServiceFactory.get();

    /**
     * Serves a special volume icon file. find, getattr and read answer that path from an in-memory
     * buffer without touching the remote or the cache.
     */
    private final VolumeIconService iconService = VolumeIconServiceFactory.get(this);

    /**
     * Shows a failure to the user before an unsupported or denied operation throws it.
     */
    private final AlertCallback alert = new NotificationServiceAlertCallback();

    /**
     * Selective sync rules, handed to the indexer and to the list listener. A disabled option in
     * online mode.
     */
    private final SyncOption options;

    /**
     * Holds delayed write operations. write() submits one per chunk while no queue operation is
     * pending for the file, and close removes the file's entry before it queues the write itself.
     * It is closed before the queue it submits to.
     */
    private final DelayedQueueSubmitter delay;

    /**
     * Fixed at construction. Online turns off metadata, queue, history and indexing, and most
     * methods then defer to the superclass.
     */
    private final SyncOption.Mode mode;

    /**
     * Supplies the free space of the temporary directory that limits read buffers in open.
     */
    private final DiskUsageService diskUsageService = DiskUsageServiceFactory.get();

    /**
     * Picks the mode and builds a metadata stack from two preferences. It then creates the local
     * cache and either disabled services for online mode or the full sync chain, and finally the
     * status chains that route every call. The order matters because each step consumes the
     * previous one: the cache needs the metadata stack, the queue needs the cache, the indexer
     * needs the queue, and reachability needs whichever queue was built.
     */
    public SyncSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect, final FileBadgeService badge) {
        super(controller, bookmark, connect);
        // A mode stored in the bookmark wins. Otherwise the fs.sync.mode preference is parsed with
        // Enum.valueOf, which throws IllegalArgumentException for a name that is not a constant.
        final SyncOption.Mode custom = SyncOption.Mode.get(this.bookmark);
        if(null != custom) {
            mode = custom;
        }
        else {
            mode = SyncOption.Mode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode"));
        }
        final MetadataService<NSDictionary> metadataService;
        // Four combinations. With both preferences true the stack is
        // Threaded(Caching(Default(storage))), with only threading true it is
        // Threaded(Default(storage)), with only caching true it is Caching(Default(storage)), and
        // with neither it is the storage-backed service alone.
        if(preferences.getBoolean("fs.sync.metadata.cache.enable")) {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get())));
            }
            else {
                metadataService = new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
        }
        else {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
            else {
                metadataService = new DefaultMetadataService(MetadataStorageFactory.get());
            }
        }
        // Created before the mode branch because the sync branch needs the cache directory for the
        // error-list metadata and hands the cache to the queue and indexer.
        this.local = LocalCacheFactory.get(this.controller, this, LocalCache.directory(this.bookmark), fileid, metadataService);
        // Online: nothing is tracked locally. The path cache inherited from the superclass is
        // replaced by one wrapped with fileid, and every path reports remote.
        if(mode == SyncOption.Mode.online) {
            this.metadata = new DisabledMetadataService();
            this.cache = new InodeFilesystemPathCache(new FilesystemPathCache(this, generations), fileid);
            this.history = FileHistory.EMPTY;
            this.queue = new DisabledSyncQueue();
            this.badgeStatusService = new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote));
            this.options = new DisabledSyncOption();
            this.indexer = this.scheduler = new DisabledDirectoryIndexer();
        }
        else {
            // Error-list wrapper over the stack, opened on the cache directory. This is the
            // instance the queue, indexer, status services and this class all share.
            this.metadata = new ErrorListMetadataService<>(this.local.getDirectory(), metadataService).open();
            this.history = FileHistoryFactory.get(SyncQueue.directory(this.bookmark));
            // The queue shares the registry, pool, cache, metadata and history. Its reload service
            // is tied to the same generations counter that local changes in this class increment.
            this.queue = SyncQueueFactory.get(this.controller, registry, pool, this.local, metadata, history,
                    new CacheInvalidatingReloadService(generations, ReloadServiceFactory.get()));
            this.badgeStatusService = new BadgeFileStatusService(this, this.metadata);
            this.options = new SelectiveSyncOption(this, this.metadata);
            // Blocking indexer run on a thread wrapper, with callbacks that queue reads, delete
            // cache entries and create placeholders. withListener(this) routes its progress to
            // indexerStatusChanged.
            this.indexer = new ThreadedDirectoryIndexer(new BlockingDirectoryIndexer(this.controller, registry, pool, this.local, options,
                    this.metadata, this.history, this.queue, generations,
                    new DefaultQueueReadCallback(queue, this.local, this.metadata),
                    new DefaultCacheDeleteCallback(this.local, this.metadata, this),
                    new DefaultCachePlaceholderCallback(this.local, this.metadata))).withListener(this);
            // Recursive indexing for the bookmark, wrapped so that it can be rescheduled. mount
            // starts indexing through this field, not through indexer.
            this.scheduler = new ReschedulingDirectoryIndexer(new RecursiveDirectoryIndexer(this.bookmark, this.indexer,
                    this.local, metadata));
        }
        this.reachability = new ReachabilityStatusService(queue, this.bookmark);
        // Each chain starts with the preference-based mount status and ends with a fixed state:
        // synced for create and write, remote for read and list. The methods below treat a remote
        // result as a call to the superclass and, per method, other results as work on the cache.
        this.createSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.writeSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.readSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        this.listSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new CacheExpiryStatusService(local, metadata), // Requires list reload
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        // The badge service passed in is wrapped together with the cache. Every badge refresh in
        // this class goes through the wrapper while holding its monitor.
        delay = new DelayedQueueSubmitter(queue, this);
        this.badge = new LocalCacheFileBadgeService(badge, local);
    }

    /**
     * Same wiring as the first constructor; only the keychain and certificate store also go to the
     * superclass. Any change to the mode, metadata, queue or status chain setup has to be made in
     * all three constructors.
     */
    public SyncSessionFilesystem(final Controller controller, final Host bookmark,
                                 final ConnectCallback connect, final FileBadgeService badge,
                                 final HostPasswordStore keychain, final CertificateStore certificates) {
        super(controller, bookmark, connect, keychain, certificates);
        final SyncOption.Mode custom = SyncOption.Mode.get(this.bookmark);
        if(null != custom) {
            mode = custom;
        }
        else {
            mode = SyncOption.Mode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode"));
        }
        final MetadataService<NSDictionary> metadataService;
        if(preferences.getBoolean("fs.sync.metadata.cache.enable")) {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get())));
            }
            else {
                metadataService = new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
        }
        else {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
            else {
                metadataService = new DefaultMetadataService(MetadataStorageFactory.get());
            }
        }
        this.local = LocalCacheFactory.get(this.controller, this, LocalCache.directory(this.bookmark), fileid, metadataService);
        if(mode == SyncOption.Mode.online) {
            this.metadata = new DisabledMetadataService();
            this.cache = new InodeFilesystemPathCache(new FilesystemPathCache(this, generations), fileid);
            this.history = FileHistory.EMPTY;
            this.queue = new DisabledSyncQueue();
            this.badgeStatusService = new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote));
            this.options = new DisabledSyncOption();
            this.indexer = this.scheduler = new DisabledDirectoryIndexer();
        }
        else {
            this.metadata = new ErrorListMetadataService<>(this.local.getDirectory(), metadataService).open();
            this.history = FileHistoryFactory.get(SyncQueue.directory(this.bookmark));
            this.queue = SyncQueueFactory.get(this.controller, registry, pool, this.local, metadata, history,
                    new CacheInvalidatingReloadService(generations, ReloadServiceFactory.get()));
            this.badgeStatusService = new BadgeFileStatusService(this, this.metadata);
            this.options = new SelectiveSyncOption(this, this.metadata);
            this.indexer = new ThreadedDirectoryIndexer(new BlockingDirectoryIndexer(this.controller, registry, pool, this.local, options,
                    this.metadata, this.history, this.queue, generations,
                    new DefaultQueueReadCallback(queue, this.local, this.metadata),
                    new DefaultCacheDeleteCallback(this.local, this.metadata, this),
                    new DefaultCachePlaceholderCallback(this.local, this.metadata))).withListener(this);
            this.scheduler = new ReschedulingDirectoryIndexer(new RecursiveDirectoryIndexer(this.bookmark, this.indexer,
                    this.local, metadata));
        }
        this.reachability = new ReachabilityStatusService(queue, this.bookmark);
        this.createSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.writeSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.readSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        this.listSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new CacheExpiryStatusService(local, metadata), // Requires list reload
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        delay = new DelayedQueueSubmitter(queue, this);
        this.badge = new LocalCacheFileBadgeService(badge, local);
    }

    /**
     * Same wiring again. Here the superclass also receives the login, password, host key,
     * certificate trust and identity callbacks.
     */
    public SyncSessionFilesystem(final Controller controller, final Host bookmark,
                                 final ConnectCallback connect, final FileBadgeService badge,
                                 final HostPasswordStore keychain, final CertificateStore certificates,
                                 final LoginCallback prompt,
                                 final PasswordCallback password,
                                 final HostKeyCallback key,
                                 final CertificateTrustCallback trust,
                                 final CertificateIdentityCallback identity) {
        super(controller, bookmark,
                connect, keychain, certificates,
                prompt, password, key,
                trust, identity
        );
        final SyncOption.Mode custom = SyncOption.Mode.get(this.bookmark);
        if(null != custom) {
            mode = custom;
        }
        else {
            mode = SyncOption.Mode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode"));
        }
        final MetadataService<NSDictionary> metadataService;
        if(preferences.getBoolean("fs.sync.metadata.cache.enable")) {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get())));
            }
            else {
                metadataService = new CachingMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
        }
        else {
            if(preferences.getBoolean("fs.sync.metadata.cache.threading.enable")) {
                metadataService = new ThreadedMetadataService(new DefaultMetadataService(MetadataStorageFactory.get()));
            }
            else {
                metadataService = new DefaultMetadataService(MetadataStorageFactory.get());
            }
        }
        this.local = LocalCacheFactory.get(this.controller, this, LocalCache.directory(this.bookmark), fileid, metadataService);
        if(mode == SyncOption.Mode.online) {
            this.metadata = new DisabledMetadataService();
            this.cache = new InodeFilesystemPathCache(new FilesystemPathCache(this, generations), fileid);
            this.history = FileHistory.EMPTY;
            this.queue = new DisabledSyncQueue();
            this.badgeStatusService = new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote));
            this.options = new DisabledSyncOption();
            this.indexer = this.scheduler = new DisabledDirectoryIndexer();
        }
        else {
            this.metadata = new ErrorListMetadataService<>(this.local.getDirectory(), metadataService).open();
            this.history = FileHistoryFactory.get(SyncQueue.directory(this.bookmark));
            this.queue = SyncQueueFactory.get(this.controller, registry, pool, this.local, metadata, history,
                    new CacheInvalidatingReloadService(generations, ReloadServiceFactory.get()));
            this.badgeStatusService = new BadgeFileStatusService(this, this.metadata);
            this.options = new SelectiveSyncOption(this, this.metadata);
            this.indexer = new ThreadedDirectoryIndexer(new BlockingDirectoryIndexer(this.controller, registry, pool, this.local, options,
                    this.metadata, this.history, this.queue, generations,
                    new DefaultQueueReadCallback(queue, this.local, this.metadata),
                    new DefaultCacheDeleteCallback(this.local, this.metadata, this),
                    new DefaultCachePlaceholderCallback(this.local, this.metadata))).withListener(this);
            this.scheduler = new ReschedulingDirectoryIndexer(new RecursiveDirectoryIndexer(this.bookmark, this.indexer,
                    this.local, metadata));
        }
        this.reachability = new ReachabilityStatusService(queue, this.bookmark);
        this.createSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.writeSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );
        this.readSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        this.listSwitch = new ChainedMountStatusService(new PreferencesMountStatusService(this),
                reachability,
                new CacheExpiryStatusService(local, metadata), // Requires list reload
                new PlaceholderStatusService(local, metadata),
                new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );
        delay = new DelayedQueueSubmitter(queue, this);
        this.badge = new LocalCacheFileBadgeService(badge, local);
    }

    /**
     * Startup order: history opens before the session mounts, and the cache opens on the workdir
     * only after super.mount. The quota is loaded into the cache, then the queue starts with this
     * class as listener, and indexing starts last so its callbacks find an open queue.
     */
    @Override
    public void mount(final Path workdir, final Options options) throws BackgroundException {
        // Open history
        history.open();
        super.mount(workdir, options);
        // Initialize local cache
        this.local.open(workdir);
        try {
            // FilesystemQuotaWorker starts from QUOTA_UNKNOWN in an AtomicReference. The value
            // execute returns is kept by the cache, which quota() reads outside online mode.
            local.withQuota(this.execute(new FilesystemQuotaWorker(new AtomicReference<>(QUOTA_UNKNOWN))));
        }
        catch(BackgroundException e) {
            // A failed quota lookup aborts the mount only for login and cancel failures. Any other
            // failure class is logged and the mount continues with whatever quota the cache
            // already has.
            switch(diagnostics.determine(e)) {
                case login:
                case cancel:
                    throw e;
                default:
                    log.warn(String.format("Ignore failure setting current quota for %s . %s", workdir, e.getMessage()));
            }
        }

        // Start observing queue and transfer events
        this.queue.withListener(this).open();

        // Indexing starts only outside online mode and with fs.sync.indexer.enable set.
        // NO_CALLBACK means nothing waits for the indexing to finish.
        switch(mode) {
            case online:
                break;
            default:
                if(preferences.getBoolean("fs.sync.indexer.enable")) {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Start indexer for workdir %s", workdir));
                    }
                    // Start indexing for new workdir
                    this.scheduler.index(workdir, DirectoryIndexer.NO_CALLBACK);
                }
                break;
        }
        // The volume icon is set for the workdir only after the mount succeeded. unmount unsets it
        // first.
        iconService.set(bookmark, workdir);
    }

    public FileHistory getHistory() {
        return history;
    }

    public DirectoryIndexer getIndexer() {
        return indexer;
    }

    @Override
    public SyncQueue getQueue() {
        return queue;
    }

    @Override
    public LocalCache<Inode> getLocalCache() {
        return local;
    }

    public MetadataService<NSDictionary> getMetadata() {
        return metadata;
    }

    /**
     * Maps a path's sync state to an overlay badge. getStatus never returns unknown, so the
     * default branch covers the other states, such as local, placeholder and ignored. For example,
     * inprogress while the queue is paused or stopped gives paused. A default state gives paused
     * only while the queue is paused, and ignored while it is stopped.
     */
    public FileOverlayIconService.Badge getBadge(final Path file) {
        final FileStatusService.Status status = this.getStatus(file);
        switch(status.getState()) {
            case error:
                return FileOverlayIconService.Badge.error;
            case inprogress:
                switch(queue.getStatus()) {
                    case paused:
                    case stopped:
                        return FileOverlayIconService.Badge.paused;
                }
                return FileOverlayIconService.Badge.inprogress;
            case remote:
                return FileOverlayIconService.Badge.online;
            case synced:
                // A synced path covered by the selective sync rules shows synced, and one outside
                // them shows uptodate. A fresh SelectiveSyncOption is built on every call from the
                // current metadata.
                final SelectiveSyncOption include = new SelectiveSyncOption(this, metadata);
                if(include.include(file)) {
                    return FileOverlayIconService.Badge.synced;
                }
                return FileOverlayIconService.Badge.uptodate;
            default:
                switch(queue.getStatus()) {
                    case paused:
                        return FileOverlayIconService.Badge.paused;
                }
                return FileOverlayIconService.Badge.ignored;
        }
    }

    /**
     * Online mode reports remote without consulting the badge store. Elsewhere an unknown state is
     * also reported as remote, so a path with no recorded state shows as online.
     */
    public FileStatusService.Status getStatus(final Path file) {
        if(mode == SyncOption.Mode.online) {
            return new FileStatusService.Status(FileStatusService.SyncState.remote);
        }
        final FileStatusService.Status status = badgeStatusService.getStatus(file);
        switch(status.getState()) {
            case unknown:
                return new FileStatusService.Status(FileStatusService.SyncState.remote);
            default:
                return status;
        }
    }

    /**
     * Outside online mode only a stopped queue makes the mount busy. Running and paused queues
     * both report idle.
     */
    @Override
    public State getMountStatus() {
        if(mode == SyncOption.Mode.online) {
            return super.getMountStatus();
        }
        switch(queue.getStatus()) {
            case stopped:
                return State.busy;
        }
        return State.idle;
    }

    @Override
    public SyncOption.Mode getSyncOption() {
        return mode;
    }

    /**
     * Read and purge indexing become file status changes for the directory. busy marks it
     * inprogress; idle passes unknown, which fileStatusChanged keeps for read and replaces with
     * the queue's status for purge. Other operations, including the list calls made by the
     * protected list, refresh the directory's badge directly with the indexer status.
     * fileStatusChanged takes the same monitor again, which Java's reentrant monitors allow.
     */
    @Override
    public void indexerStatusChanged(final Path directory, final Operation operation, final DirectoryIndexer.Status status) {
        synchronized(badge) {
            switch(operation) {
                case read:
                case purge:
                    switch(status) {
                        case idle:
                            // Read indexing finished. Set idle status for directory
                            fileStatusChanged(Collections.singleton(directory), operation, new FileStatusService.Status(FileStatusService.SyncState.unknown));
                            break;
                        case busy:
                            // Read indexing started. Set busy status for directory
                            fileStatusChanged(Collections.singleton(directory), operation, new FileStatusService.Status(FileStatusService.SyncState.inprogress));
                            break;
                    }
                    break;
                default:
                    badge.refresh(this, Collections.singletonMap(
                            local.toLocal(directory), new FileBadgeService.PathOperation(directory, operation)), status);
                    break;
            }
        }
    }

    /**
     * Records a new state for each changed path and its ancestors, then sends one badge refresh
     * for everything that changed. Called from indexer and queue threads as well as from close and
     * error(), so all of it runs under the badge monitor.
     */
    @Override
    public void fileStatusChanged(final Set<Path> files, Operation operation, FileStatusService.Status status) {
        synchronized(badge) {
            // List of notifiers to check
            final Map<Local, FileBadgeService.PathOperation> recursive = new HashMap<>();
            for(Path file : files) {
                // An unknown state after an operation other than read or write is replaced by what
                // the queue reports for the path. Read and write keep unknown. The replacement
                // stays in status for the remaining paths in files.
                switch(status.getState()) {
                    case unknown:
                        switch(operation) {
                            case read:
                            case write:
                                break;
                            default:
                                // Take status from queue
                                status = new SyncQueueStatusService(queue).getStatus(file);
                        }
                        break;
                }
                // Walks from the path up through its ancestors while they lie inside workdir,
                // workdir included. With workdir /a and file /a/b/c.txt it visits /a/b/c.txt, /a/b
                // and /a, then stops because / is neither inside nor equal to /a.
                for(Path f = file; f.isChild(workdir) || f.equals(workdir); f = f.getParent()) {
                    FileStatusService.Status previous;
                    // Files take the state as given. Folders take the queue's state when the queue
                    // knows one, and that value then replaces status for the ancestors above.
                    if(f.isFile()) {
                        previous = badgeStatusService.reset(f, status);
                    }
                    else {
                        // Only set a particular state if status for a folder is not unknown
                        final FileStatusService.Status qstatus = new SyncQueueStatusService(queue).getStatus(f);
                        if(qstatus.getState() != FileStatusService.SyncState.unknown) {
                            status = qstatus;
                        }
                        previous = badgeStatusService.reset(f, status);
                    }
                    // Ancestors are queued for refresh only when nativity.badge.parent.refresh is
                    // set. f == file is a reference comparison that holds only on the first pass,
                    // so the path itself is always considered.
                    if(preferences.getBoolean("nativity.badge.parent.refresh") || f == file) {
                        if(previous.equals(status)) {
                            // No change to the last known status for this file.
                            if(log.isDebugEnabled()) {
                                log.debug(String.format("Skip badge refresh with unchanged status %s for file %s after operation %s",
                                        status, f, operation));
                            }
                        }
                        else {
                            if(log.isDebugEnabled()) {
                                log.debug(String.format("Add badge refresh with changed status %s (previous %s) for file %s after operation %s",
                                        status, previous, f, operation));
                            }
                            recursive.put(local.toLocal(f), new FileBadgeService.PathOperation(f, operation));
                        }
                    }
                    // Stops at the root, which has no parent to walk to when workdir is the root
                    // itself.
                    if(f.isRoot()) {
                        break;
                    }
                }
            }
            if(!recursive.isEmpty()) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Notify badge with operation %s for files %s with status %s", operation, Arrays.toString(recursive.keySet().toArray()), status));
                }
                // The refresh carries the queue's status, not the per-path state, which is already
                // in badgeStatusService.
                badge.refresh(this, recursive, queue.getStatus());
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Skip notifying badge with operation %s for files %s with status %s", operation, Arrays.toString(recursive.keySet().toArray()), status));
                }
            }
        }
    }

    /**
     * An empty map refreshes badges only for the new queue status. Reachability is told outside
     * the lock, and its answer changes what readSwitch and listSwitch return afterwards.
     */
    public void queueStatusChanged(SyncQueue.Status status) {
        synchronized(badge) {
            badge.refresh(this, Collections.emptyMap(), status);
        }
        reachability.queueStatusChanged(status);
    }

    /**
     * Transfer progress goes to the badge service under the same monitor as every other refresh.
     */
    @Override
    public void transferStatusChanged(final TransferProgress progress) {
        synchronized(badge) {
            badge.refresh(progress);
        }
    }

    /**
     * Shutdown order: the scheduler stops first so no new indexing reaches the queue. The delay
     * submitter closes while its queue is still open, and the queue closes before the history and
     * metadata it writes to. The cache and then the session close last.
     */
    @Override
    public void unmount() throws BackgroundException {
        iconService.unset();
        scheduler.shutdown(false);
        reachability.shutdown();
        delay.close();
        queue.close();
        history.close();
        metadata.close();
        local.close();
        super.unmount();
    }

    /**
     * The cache entry is invalidated only when create resolves to synced and the placeholder check
     * also reports synced. Every path, including those two early returns, invalidates the
     * superclass cache exactly once.
     */
    @Override
    public void invalidate(final Path workdir) {
        switch(createSwitch.getStatus(workdir).getState()) {
            case synced:
                switch(new PlaceholderStatusService(local, metadata).getStatus(workdir).getState()) {
                    case synced:
                        local.invalidate(workdir);
                        super.invalidate(workdir);
                        return;
                    default:
                        super.invalidate(workdir);
                        return;
                }
            default:
                break;
        }
        super.invalidate(workdir);
    }

    @Override
    public void open(final Path file, final Mode flags, final Long allocate, final Application application) throws BackgroundException {
        // Reads choose by readSwitch. Every other flag is treated as a write and chooses by
        // writeSwitch.
        switch(flags) {
            case read:
                // Remote and placeholder files open through the superclass. With fs.buffer.enable
                // a MarkerBuffer for the file is limited to the free space of tmp.dir, or to
                // Long.MAX_VALUE when that space cannot be read. For a placeholder, close later
                // writes this buffer into the cache.
                switch(readSwitch.getStatus(file).getState()) {
                    case remote:
                        super.open(file, flags, allocate, application);
                        if(preferences.getBoolean("fs.buffer.enable")) {
                            final MarkerBuffer buffer = this.buffer(file);
                            try {
                                buffer.withLimit(diskUsageService.find(LocalFactory.get(PreferencesFactory.get()
                                        .getProperty("tmp.dir"))).available);
                            }
                            catch(LocalAccessDeniedException e) {
                                buffer.withLimit(Long.MAX_VALUE);
                            }
                        }
                        break;
                    case placeholder:
                        super.open(file, flags, allocate, application);
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Allocate unlimited buffer for file %s", file));
                        }
                        if(preferences.getBoolean("fs.buffer.enable")) {
                            final MarkerBuffer buffer = this.buffer(file);
                            try {
                                buffer.withLimit(diskUsageService.find(LocalFactory.get(PreferencesFactory.get()
                                        .getProperty("tmp.dir"))).available);
                            }
                            catch(LocalAccessDeniedException e) {
                                buffer.withLimit(Long.MAX_VALUE);
                            }
                        }
                        break;
                    // Any other read state means the content is in the cache.
                    default:
                        local.open(file, flags, allocate, application);
                        break;
                }
                break;
            default:
                switch(writeSwitch.getStatus(file).getState()) {
                    case remote:
                        super.open(file, flags, allocate, application);
                        break;
                    default:
                        // A file matched by lockinitiators gets a server lock before it is opened
                        // for writing. Files that exist only in the cache or are ignored have
                        // nothing on the server to lock.
                        if(lockinitiators.contains(file)) {
                            switch(new LocalOnlyFilesStatusService(local, metadata).getStatus(file).getState()) {
                                case local:
                                case ignored:
                                    // Only in local cache
                                    break;
                                default:
                                    this.lock(file);
                            }
                        }
                        local.open(file, flags, allocate, application);
                        break;
                }
                break;
        }
    }

    @Override
    public Object close(final Path file, final Mode flags, final Application application) throws BackgroundException {
        switch(flags) {
            case read:
                // Mirrors open: the same readSwitch decides here, so a file opened remote also
                // closes remote, unless the switch's answer changed in between.
                switch(readSwitch.getStatus(file).getState()) {
                    case remote:
                        return super.close(file, flags, application);
                    case placeholder:
                        // For a remote file of size 0 with nothing buffered, the placeholder flag
                        // is dropped, so the empty cache entry stops being a placeholder without
                        // any download.
                        final MarkerBuffer buffer = this.buffer(file);
                        if(buffer.isEmpty() && this.getattr(file).getSize() == 0) {
                            log.warn(String.format("Delete placeholder flag for empty file %s", file));
                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.placeholder);
                        }
                        // A complete buffer holds the whole remote file. Its bytes are copied into
                        // the cache file, which replaces the placeholder.
                        if(buffer.isComplete()) {
                            if(log.isInfoEnabled()) {
                                log.info(String.format("Sync buffer %s for file %s", buffer, file));
                            }
                            // The copy is sized by buffer.length() and updates the file icon while
                            // it runs. The buffer is closed only when the transfer status reports
                            // complete, so an interrupted copy leaves the buffer in place.
                            final TransferStatus status = new TransferStatus().length(buffer.length());
                            final InputStream in = buffer.getInputStream();
                            new StreamCopier(status, status).withListener(new IconUpdateSreamListener(new DisabledStreamListener(), status, local.toLocal(file)))
                                    .transfer(in, local.toLocal(file).getOutputStream(false));
                            if(status.isComplete()) {
                                buffer.close();
                            }
                            // Write attributes to file in local cache
                            local.setattr(file, file.getType(), file.attributes());
                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.placeholder);
                            // After the content is in the cache, the remote attributes are written
                            // to it and the placeholder flag is removed. Quarantine and where-from
                            // attributes use the provider URL, each under its own preference.
                            final DescriptiveUrl url = ((UrlProvider) this.getFeature(UrlProvider.class)).toUrl(file).find(DescriptiveUrl.Type.provider);
                            if(preferences.getBoolean("queue.download.quarantine")) {
                                quarantineService.setQuarantine(local.toLocal(file),
                                        new HostUrlProvider().withUsername(false).get(bookmark), url.getUrl());
                            }
                            if(preferences.getBoolean("queue.download.wherefrom")) {
                                quarantineService.setWhereFrom(local.toLocal(file), url.getUrl());
                            }
                            // Reset placeholder status
                            this.fileStatusChanged(Collections.singleton(file), Operation.read, new FileStatusService.Status(FileStatusService.SyncState.synced));
                        }
                        else {
                            // Incomplete buffer: with fs.sync.close.readahead, a file that was
                            // partly read (buffer open and not empty) and has no pending queue
                            // operation is queued for a full download into the cache. Any other
                            // buffer state does nothing more.
                            log.warn(String.format("Missing or incomplete buffer for file %s", file));
                            if(preferences.getBoolean("fs.sync.close.readahead")) {
                                switch(buffer.getState()) {
                                    case open:
                                        if(buffer.isEmpty()) {
                                            log.warn(String.format("Skip reading file %s from remote", file));
                                        }
                                        else {
                                            switch(new SyncQueueStatusService(queue).getStatus(file).getState()) {
                                                case inprogress:
                                                    log.warn(String.format("Skip read of file %s with pending operation in queue", file));
                                                    break;
                                                default:
                                                    queue.read(local.toLocal(file), file);
                                                    break;
                                            }
                                        }
                                }
                            }
                        }
                        // Both placeholder branches close the remote handle opened in open.
                        return super.close(file, flags, application);
                    default:
                        return local.close(file, flags, application);
                }
            default:
                // Remote and placeholder writes close through the superclass; write() never
                // accepts data for a placeholder.
                switch(writeSwitch.getStatus(file).getState()) {
                    case remote:
                    case placeholder:
                        return super.close(file, flags, application);
                    default:
                        // The lock id is read before anything is queued, so the write carries it
                        // and the unlock below can be queued after the write.
                        final String lockId = this.getLock(file);
                        // The write flag is set by write(), so only files that were actually
                        // written are uploaded on close. Temporary files are never queued.
                        switch(new WriteInProgressStatusService(local, metadata).getStatus(file).getState()) {
                            case inprogress:
                                if(!this.temporary.contains(file)) {
                                    // A lock file is uploaded only when the server can also delete
                                    // it. Otherwise its write flag is removed and the break skips
                                    // the upload, but the unlock and the cache close below still
                                    // run.
                                    if(this.lockowner.contains(file)) {
                                        // Lock file. Check server supports deleting it before submitting the write operation
                                        final Delete feature = this.getFeature(Delete.class);
                                        if(!feature.isSupported(file)) {
                                            log.warn(String.format("Skip writing lock file %s with no delete support", file));
                                            // Cleanup metadata
                                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.write);
                                            break;
                                        }
                                    }
                                    // The delayed entry for this file is dropped so the write
                                    // queued here is the one that uploads it.
                                    delay.remove(file);
                                    queue.write(local.toLocal(file), file, lockId, application);
                                }
                                break;
                            default:
                                log.warn(String.format("Skip write on close for file %s with missing write in progress flag", file));
                                break;
                        }
                        if(lockId != null) {
                            queue.unlock(local.toLocal(file), file, lockId);
                        }
                        return local.close(file, flags, application);
                }
        }
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Support is checked for the parent and name, and a refusal is shown to the user before it
        // is thrown. Temporary names pass this first check.
        final Touch feature = this.getFeature(Touch.class);
        final boolean supported = feature.isSupported(file.getParent(), file.getName());
        if(!supported && !this.temporary.contains(file)) {
            final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot create file {0}", "Error"),
                    file.getName())).withFile(file);
            this.alert.alert(this.getHost(), failure, new StringBuilder());
            throw failure;
        }
        // When create goes remote, an unsupported name fails even if temporary. In the cache
        // branch temporary files are created but never queued.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                if(!supported) {
                    final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot create file {0}", "Error"),
                            file.getName())).withFile(file);
                    this.alert.alert(this.getHost(), failure, new StringBuilder());
                    throw failure;
                }
                return (Inode) super.touch(file);
            default:
                final Path directory = file.getParent();
                // When the parent has no known placeholder state, its listing is loaded first, so
                // the cache knows the parent's remote entries before the new file is added.
                // Failures other than a cancel are recorded through error(), and all of them fall
                // into the empty default and continue.
                switch(new PlaceholderStatusService(local, metadata).getStatus(directory).getState()) {
                    case unknown:
                        // Load directory listing
                        try {
                            final FilesystemIncrementalListProgressListener l = new FilesystemIncrementalListProgressListener(bookmark, controller);
                            this.list(directory, l);
                            l.await();
                        }
                        catch(ConnectionCanceledException e) {
                            // Ignore
                        }
                        catch(BackgroundException e) {
                            // Return index from local cache
                            log.warn(String.format("Failure listing directory %s. Return index from local cache. %s", directory, e));
                            // Save in history
                            this.error(new SerializableOperation(Operation.list, local.toLocal(directory), directory), e);
                        }
                    default:
                }
                // The parent's generation is bumped so cached listings of the directory are
                // rebuilt. With fs.sync.touch.enqueue the new file is queued as a write with no
                // lock id and Application.notfound.
                final Inode result = local.touch(file);
                generations.increment(directory);
                if(preferences.getBoolean("fs.sync.touch.enqueue")) {
                    final Local localFile = local.toLocal(file);
                    if(!temporary.contains(file)) {
                        queue.write(localFile, file, null, Application.notfound);
                    }
                }
                return result;
        }
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        // Outside the remote case, this returns the lock id in use, or null when no lock was
        // obtained. Callers such as open ignore the result.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                return super.lock(file);
            default:
                // Check file attributes if contains lock id
                if(this.getattr(file).getLockId() != null) {
                    log.warn(String.format("Found lock in attributes for file %s", file));
                    // Check metadata if file is already locked
                    if(null == this.getLock(file)) {
                        log.warn(String.format("No lock in metadata for file %s", file));
                        throw new LockedException(String.format("File %s is already locked by third party", file.getName()));
                    }
                }
                // Offline, no lock is requested and null is returned; the file is then written
                // without a lock.
                switch(reachability.getStatus(file).getState()) {
                    case local:
                        log.warn(String.format("Skip obtaining lock for file %s with offline reachability", file));
                        return null;
                    default:
                        // A lock id already in metadata is returned as is, so repeated calls for
                        // the same file do not lock twice.
                        final String existingLockId = this.getLock(file);
                        if(existingLockId != null) {
                            log.warn(String.format("File %s is already locked with id %s", file, existingLockId));
                            return existingLockId;
                        }
                        // While a write is pending, the lock request goes to the queue behind it
                        // and null is returned now. Otherwise the lock is taken from the server
                        // immediately.
                        switch(new WriteInProgressStatusService(local, metadata).getStatus(file).getState()) {
                            case inprogress:
                                // Submit lock to queue
                                this.queue.lock(local.toLocal(file), file);
                                break;
                            default:
                                try {
                                    // Write lock object to server
                                    final Object lockId = this.execute(new FilesystemLockWorker(lockpatterns, this, owners, file));
                                    if(null == lockId) {
                                        break;
                                    }
                                    if(log.isInfoEnabled()) {
                                        log.info(String.format("Locked file %s with id %s", file, lockId));
                                    }
                                    // The lock id is stored under the lockid key, where getLock
                                    // reads it for close, unlock and delete.
                                    final NSDictionary dict = new NSDictionary();
                                    dict.put(MetadataStorage.Key.lockid.name(), lockId);
                                    metadata.write(local.toLocal(file), MetadataStorage.Key.lockid, dict);
                                    return lockId;
                                }
                                catch(LockedException e) {
                                    log.warn(String.format("File %s is locked on server", file));
                                    throw e;
                                }
                                catch(BackgroundException e) {
                                    log.warn(String.format("Ignore failure %s trying to obtain lock for %s", e, file));
                                }
                        }
                        return null;
                }
        }
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                super.unlock(file);
                break;
            default:
                // The unlock is queued only when metadata has a lock id. Without one there is
                // nothing to release and nothing is queued.
                final String lockId = this.getLock(file);
                if(lockId == null) {
                    log.warn(String.format("No lock for %s found in metadata. Skip unlocking.", file));
                    break;
                }
                queue.unlock(local.toLocal(file), file, lockId);
                break;
        }
    }

    @Override
    public String getLock(final Path file) {
        // Routed by writeSwitch, unlike lock and unlock, which use createSwitch. A placeholder
        // therefore reads its lock id from the cache.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return super.getLock(file);
            default:
                return local.getLock(file);
        }
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        // Same support gate as touch, with an upload failure message.
        final Touch feature = this.getFeature(Touch.class);
        final boolean supported = feature.isSupported(file.getParent(), file.getName());
        if(!supported && !this.temporary.contains(file)) {
            final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Upload {0} failed", "Error"),
                    file.getName())).withFile(file);
            this.alert.alert(this.getHost(), failure, new StringBuilder());
            throw failure;
        }
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                if(!supported) {
                    final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Upload {0} failed", "Error"),
                            file.getName())).withFile(file);
                    this.alert.alert(this.getHost(), failure, new StringBuilder());
                    throw failure;
                }
                super.truncate(file, size);
                break;
            default:
                // The cache is truncated without a queue entry. Only the parent's generation is
                // bumped so cached listings pick up the new size.
                local.truncate(file, size);
                generations.increment(file.getParent());
                break;
        }
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        // Same structure as touch, using the Directory feature. The parent's listing is loaded
        // when its placeholder state is unknown, and the new folder is queued with
        // fs.sync.mkdir.enqueue unless the name is temporary.
        final Directory feature = this.getFeature(Directory.class);
        final boolean supported = feature.isSupported(directory.getParent(), directory.getName());
        if(!supported && !this.temporary.contains(directory)) {
            final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot create folder {0}", "Error"),
                    directory.getName())).withFile(directory);
            this.alert.alert(this.getHost(), failure, new StringBuilder());
            throw failure;
        }
        switch(createSwitch.getStatus(directory).getState()) {
            case remote:
                if(!supported) {
                    final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot create folder {0}", "Error"),
                            directory.getName())).withFile(directory);
                    this.alert.alert(this.getHost(), failure, new StringBuilder());
                    throw failure;
                }
                return (Inode) super.mkdir(directory);
            default:
                switch(new PlaceholderStatusService(local, metadata).getStatus(directory.getParent()).getState()) {
                    case unknown:
                        try {
                            final FilesystemIncrementalListProgressListener l = new FilesystemIncrementalListProgressListener(bookmark, controller);
                            this.list(directory.getParent(), l);
                            l.await();
                        }
                        catch(ConnectionCanceledException e) {
                            // Ignore
                        }
                        catch(BackgroundException e) {
                            // Return index from local cache
                            log.warn(String.format("Failure listing directory %s. Return index from local cache. %s", directory, e));
                            // Save in history
                            this.error(new SerializableOperation(Operation.list, local.toLocal(directory.getParent()), directory.getParent()), e);
                        }
                    default:
                }
                final Inode result = (Inode) local.mkdir(directory);
                generations.increment(directory.getParent());
                if(preferences.getBoolean("fs.sync.mkdir.enqueue")) {
                    if(!temporary.contains(directory)) {
                        queue.mkdir(local.toLocal(directory), directory);
                    }
                }
                return result;
        }
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        // No support check is made for symlinks. In the cache branch the link is queued with both
        // the local and the remote pair of paths, unless the link name is temporary.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                return (Inode) super.symlink(file, target);
            default:
                final Inode result = (Inode) local.symlink(file, target);
                generations.increment(file.getParent());
                if(!this.temporary.contains(file)) {
                    queue.symlink(local.toLocal(file), local.toLocal(target), file, target);
                }
                return result;
        }
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        final Move feature = this.getFeature(Move.class);
        // Only a temporary source name bypasses the Move support check. A temporary target alone
        // does not.
        if(!feature.isSupported(file, target) && !this.temporary.contains(file)) {
            final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot rename {0}", "Error"),
                    file.getName())).withFile(file);
            this.alert.alert(this.getHost(), failure, new StringBuilder());
            throw failure;
        }
        // The rename flag on the source holds the serialized target and is written before the
        // cache rename.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return super.rename(file, target);
            default:
                // Write rename flag to source
                this.metadata.write(local.toLocal(file), MetadataStorage.Key.rename, target.serialize(SerializerFactory.get()));

                // The badge state is read before the cache rename, while the source path still
                // exists.
                final FileStatusService.Status status = badgeStatusService.getStatus(file);
                local.rename(file, target);
                // The outcome depends on which names are temporary. Neither temporary: a file that
                // was only local is uploaded under its new name with its lock id, because there is
                // no remote source to rename. Otherwise the rename is queued. The rename flags are
                // cleared only in the paths that upload or delete instead of renaming.
                if(!this.temporary.contains(file) && !this.temporary.contains(target)) {
                    switch(status.getState()) {
                        case local:
                            // Only in local cache
                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.rename);
                            this.metadata.delete(local.toLocal(target), MetadataStorage.Key.rename);
                            if(file.isFile()) {
                                log.warn(String.format("Upload file %s to remote previously only in local cache as %s", target, file));
                            }
                            else {
                                log.warn(String.format("Create directory %s on remote previously only in local cache as %s", target, file));
                            }
                            queue.write(local.toLocal(target), target, this.getLock(target), Application.notfound);
                            break;
                        default:
                            queue.rename(local.toLocal(file), local.toLocal(target), file, target);
                            break;
                    }
                }
                else if(this.temporary.contains(file) && this.temporary.contains(target)) {
                    // Both names temporary: the remote source is deleted only when it exists
                    // there, that is synced or placeholder. A local-only temporary file produces
                    // no queue entry.
                    switch(status.getState()) {
                        case synced:
                        case placeholder:
                            // Both matching temporary files. Delete source on remote
                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.rename);
                            this.metadata.delete(local.toLocal(target), MetadataStorage.Key.rename);
                            log.warn(String.format("Delete file %s on remote which is renamed to filename %s matching temporary pattern", file, target));
                            queue.delete(local.toLocal(file), file);
                            break;
                    }
                }
                else if(this.temporary.contains(file)) {
                    // Only the source is temporary, as when a document is written under a scratch
                    // name and renamed into place. A local-only source is uploaded as the target;
                    // otherwise the remote rename is queued.
                    switch(status.getState()) {
                        case local:
                            // Only in local cache
                            this.metadata.delete(local.toLocal(file), MetadataStorage.Key.rename);
                            this.metadata.delete(local.toLocal(target), MetadataStorage.Key.rename);
                            if(file.isFile()) {
                                log.warn(String.format("Upload file %s to remote previously saved as %s matching temporary pattern", target, file));
                            }
                            else {
                                log.warn(String.format("Create directory %s on remote previously only in local cache as %s", target, file));
                            }
                            queue.write(local.toLocal(target), target, this.getLock(target), Application.notfound);
                            break;
                        default:
                            queue.rename(local.toLocal(file), local.toLocal(target), file, target);
                            break;
                    }
                }
                else if(this.temporary.contains(target)) {
                    // Only the target is temporary, as when an original is moved aside before a
                    // save. Its remote copy is deleted unless skipmove matches the source.
                    if(skipmove.contains(file)) {
                        log.warn(String.format("Skip deleting file %s on remote which is renamed to filename %s matching temporary pattern", file, target));
                    }
                    else {
                        // Delete file previously present on server
                        this.metadata.delete(local.toLocal(file), MetadataStorage.Key.rename);
                        this.metadata.delete(local.toLocal(target), MetadataStorage.Key.rename);
                        log.warn(String.format("Delete file %s on remote which is renamed to filename %s matching temporary pattern", file, target));
                        queue.delete(local.toLocal(file), file);
                    }
                }
                // Both parents' generations are bumped, and for directories also the old and new
                // paths themselves. The single-entry map reports only the renamed path, not its
                // children.
                local.invalidate(file);
                cache.invalidate(file.getParent());
                generations.increment(file.getParent());
                generations.increment(target.getParent());
                if(file.isDirectory()) {
                    generations.increment(file);
                    generations.increment(target);
                }
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Preserve remote metadata of file %s renamed to %s", file, target));
                }
                return Collections.singletonMap(file, target);
        }
    }

    @Override
    public List<Path> delete(final Path file) throws BackgroundException {
        final Delete feature = this.getFeature(Delete.class);
        // An unsupported delete is allowed for files that exist only locally or are ignored, since
        // the server is not involved.
        if(!feature.isSupported(file)) {
            switch(new LocalOnlyFilesStatusService(local, metadata).getStatus(file).getState()) {
                case local:
                case ignored:
                    // Ignore protocol capabilities
                    break;
                default:
                    final BackgroundException failure = new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot delete {0}", "Error"), file.getName())).withFile(file);
                    this.alert.alert(this.getHost(), failure, new StringBuilder());
                    throw failure;
            }
        }
        // Every cache branch deletes the cache entry, clears caches, bumps the parent generation
        // and returns the path alone.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                // No sync queue in use
                return super.delete(file);
            default:
                // The placeholder state is read before the cache entry is removed. The delete flag
                // is written first, so the queue and status services see the pending delete.
                final FileStatusService.Status status = new PlaceholderStatusService(local, metadata).getStatus(file);
                final Local l = local.toLocal(file);
                this.metadata.write(l, MetadataStorage.Key.delete, new NSDictionary());
                // A file already missing from the cache is only logged, so the delete still
                // reaches the queue.
                try {
                    local.delete(file);
                }
                catch(NotfoundException e) {
                    log.warn(String.format("Failure deleting %s in cache", file));
                }
                switch(status.getState()) {
                    case local:
                        // File does not exist yet on server.
                        switch(new SyncQueueStatusService(queue).getStatus(file).getState()) {
                            // A local-only file with a pending queue operation gets a queued
                            // delete behind it. A temporary name falls through to the default,
                            // like a file with nothing queued: the delete flag is removed and
                            // nothing is sent, because the server never had the file.
                            case inprogress:
                                if(!this.temporary.contains(file)) {
                                    // Add to queue
                                    queue.delete(l, file);
                                    break;
                                }
                            default:
                                log.debug(String.format("Skip deleting local only file %s", file));
                                metadata.delete(l, MetadataStorage.Key.delete);
                                break;
                        }
                        break;
                    // Any state other than local has, or may have, a remote copy, so the delete is
                    // queued.
                    default:
                        // Add to queue
                        queue.delete(l, file);
                        break;
                }
                // Deleting a lock file releases the locks of the files its pattern matches in the
                // same directory. The parent is listed from the cache through a local protocol
                // host from cookie 0, and each matching name is unlocked, which queues an unlock
                // when metadata holds a lock id.
                if(this.lockowner.contains(file)) {
                    final Pattern pattern = lockpatterns.match(file);
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Find locked files in %s matching %s", file.getParent(), pattern));
                    }
                    final FilesystemIncrementalListProgressListener listener = new FilesystemIncrementalListProgressListener(
                            new Host(new LocalProtocol()));
                    local.list(file.getParent(), listener, 0L);

                    Path next;
                    while((next = listener.next()) != null) {
                        if(pattern.matcher(next.getName()).matches()) {
                            if(log.isDebugEnabled()) {
                                log.debug(String.format("Unlock matching file %s", next));
                            }
                            this.unlock(next);
                        }
                    }
                }
                local.invalidate(file);
                cache.invalidate(file.getParent());
                generations.increment(file.getParent());
                return Collections.singletonList(file);
        }
    }

    @Override
    public Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener l, final long fromCookie) throws BackgroundException {
        // Remote and placeholder directories are listed from the server and answered from the
        // cache only on failure. Every other state answers from the cache and at most schedules a
        // background index update.
        switch(listSwitch.getStatus(directory).getState()) {
            case remote:
            case placeholder:
                if(mode == SyncOption.Mode.online) {
                    return super.list(directory, l, fromCookie);
                }
                try {
                    // The remote listing runs synchronously: the listener is reset, the protected
                    // list starts the worker and await blocks until entries arrive.
                    final Worker<AttributedList<Path>> worker = this.list(directory, l.reset());
                    l.await();
                    return worker;
                }
                catch(NotfoundException e) {
                    // A directory missing on the server is tolerated only when it exists only in
                    // the cache. Otherwise the not-found failure reaches the caller.
                    log.warn(String.format("Failure %s listing directory %s", e, directory));
                    switch(new LocalOnlyFilesStatusService(local, metadata).getStatus(directory).getState()) {
                        case local:
                            // Only in local cache
                            log.warn(String.format("Ignore failure %s for directory %s with local only state", e, directory));
                            break;
                        default:
                            log.warn(String.format("Throw failure %s for directory %s with placeholder status", e, directory));
                            throw e;
                    }
                }
                catch(ConnectionCanceledException e) {
                    // Ignore
                }
                catch(BackgroundException e) {
                    // Return index from local cache
                    log.warn(String.format("Failure listing directory %s. Return index from local cache. %s", directory, e));
                    // Save in history
                    this.error(new SerializableOperation(Operation.list, local.toLocal(directory), directory), e);
                }
                // Every failure that is not thrown ends here, and the listener is reset again
                // before the cache listing is streamed.
                return local.list(directory, l.reset(), fromCookie);
            default:
                // Only the first page (cookie 0) of a non-temporary directory triggers the expiry
                // check. An expired cache, answered as remote, is re-indexed in the background and
                // the current cache content is returned.
                if(0L == fromCookie && preferences.getBoolean("fs.sync.list.index.update")) {
                    if(!temporary.contains(directory)) {
                        switch(new CacheExpiryStatusService(local, metadata)
                                .withExpiry(PreferencesFactory.get().getLong("fs.sync.list.index.expire.ms"))
                                .getStatus(directory).getState()) {
                            case remote:
                                new DefaultIndexerIndexCallback(bookmark, local, metadata, indexer, reachability,
                                        badgeStatusService).index(local.toLocal(directory), directory);
                                break;
                            default:
                                if(log.isDebugEnabled()) {
                                    log.debug(String.format("Not expired. Skip index update for %s", directory));
                                }
                                break;
                        }
                    }
                }
                return local.list(directory, l.reset(), fromCookie);
        }
    }

    protected Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        // Offline, the listing is refused with a cancel. Callers catch ConnectionCanceledException
        // and answer from the cache.
        switch(reachability.getStatus(directory).getState()) {
            case local:
                // Skip asynchroneous listing in offline mode
                log.warn("Skip fetching directory listing with reachability failure");
                throw new ConnectionCanceledException();
            default:
                // Set indexer state to in progress
                this.indexerStatusChanged(directory, Operation.list, DirectoryIndexer.Status.busy);
                try {
                    // The worker's listener receives the cache, selective options, metadata and
                    // history, plus callbacks that queue reads, index, delete cache entries and
                    // create placeholders, and passes entries on to the caller's listener.
                    final FilesystemListWorker worker = new FilesystemListWorker(this, cache, directory,
                            new SyncListProgressListener(bookmark, directory, local, options, metadata, history,
                                    listener, new DisabledReloadService(), new DefaultQueueReadCallback(queue, local, metadata),
                                    new DefaultIndexerIndexCallback(bookmark, local, metadata, indexer, reachability, badgeStatusService),
                                    new DefaultCacheDeleteCallback(local, metadata, this),
                                    new DefaultCachePlaceholderCallback(local, metadata)));
                    // The worker is executed with threaded(); callers then wait on their listener
                    // rather than on the returned worker.
                    this.execute(worker, threaded());
                    return worker;
                }
                finally {
                    // Set indexer state to idle
                    this.indexerStatusChanged(directory, Operation.list, DirectoryIndexer.Status.idle);
                }
        }
    }

    @Override
    public Path find(final Path directory, final String filename, final Flags flags) throws BackgroundException {
        final Path file = this.compose(directory, filename, EnumSet.of(AbstractPath.Type.file));
        // The volume icon path gets attributes whose size is the icon buffer's length.
        if(iconService.contains(file)) {
            // Special file to customize the display icon of the disk image.
            final Buffer buffer = iconService.asBuffer(file);
            final PathAttributes attr = new PathAttributes();
            attr.setSize(buffer.length());
            return file.withAttributes(attr);
        }
        // A lookup whose name matches the workdir returns the workdir itself, compared with the
        // protocol's case sensitivity.
        if(new FilenameMatchPathPredicate(file, bookmark.getProtocol().getCaseSensitivity()).test(workdir)) {
            // Virtual working directory placeholder
            return workdir;
        }
        switch(readSwitch.getStatus(directory).getState()) {
            case remote:
            case placeholder:
                if(mode == SyncOption.Mode.online) {
                    return super.find(directory, filename, flags);
                }
                // Online lookups refresh the directory listing first unless the name or the
                // directory is blacklisted. Either way the answer comes from the cache, after the
                // directory is mapped through fileid and back.
                switch(flags) {
                    case online:
                        if(!blacklist.contains(PathNormalizer.name(filename))) {
                            if(!blacklist.contains(directory)) {
                                try {
                                    // Load directory listing
                                    final FilesystemIncrementalListProgressListener l = new FilesystemIncrementalListProgressListener(bookmark);
                                    this.list(directory, l);
                                    l.await();
                                }
                                catch(ConnectionCanceledException e) {
                                    // Ignore
                                }
                                catch(BackgroundException e) {
                                    // Return index from local cache
                                    log.warn(String.format("Failure listing directory %s. Return index from local cache. %s", directory, e));
                                    // Save in history
                                    this.error(new SerializableOperation(Operation.list, local.toLocal(directory), directory), e);
                                }
                            }
                        }
                        return local.find(fileid.reverse(fileid.get(directory)), filename, flags);
                    default:
                        return local.find(fileid.reverse(fileid.get(directory)), filename, flags);
                }
            default:
        }
        // In local cache
        return local.find(fileid.reverse(fileid.get(directory)), filename, flags);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        // Decided by the parent's read state, because the file itself may not be known yet.
        switch(readSwitch.getStatus(file.getParent()).getState()) {
            case remote:
                return super.type(file);
            default:
                return local.type(file);
        }
    }

    @Override
    protected PathAttributes getattr(final Path file, final boolean cached) throws BackgroundException {
        if(iconService.contains(file)) {
            // Special file to customize the display icon of the disk image.
            final Buffer buffer = iconService.asBuffer(file);
            final PathAttributes attr = new PathAttributes();
            attr.setSize(buffer.length());
            return attr;
        }
        // Remote files pass the cached flag to the superclass. The cache branch does not use it.
        switch(readSwitch.getStatus(file).getState()) {
            case remote:
                return super.getattr(file, cached);
            default:
                // For directories with fs.sync.getattr.index.update, an expired cache entry is
                // re-indexed in the background using the same expiry preference as list. The
                // attributes returned still come from the cache.
                if(file.isDirectory()) {
                    if(preferences.getBoolean("fs.sync.getattr.index.update")) {
                        if(!temporary.contains(file)) {
                            switch(new CacheExpiryStatusService(local, metadata)
                                    .withExpiry(PreferencesFactory.get().getLong("fs.sync.list.index.expire.ms"))
                                    .getStatus(file).getState()) {
                                case remote:
                                    new DefaultIndexerIndexCallback(bookmark, local, metadata, indexer, reachability,
                                            badgeStatusService).index(local.toLocal(file), file);
                                    break;
                                default:
                                    if(log.isDebugEnabled()) {
                                        log.debug(String.format("Not expired. Skip index update for %s", file));
                                    }
                                    break;
                            }
                        }
                    }
                }
                return local.getattr(file);
        }
    }

    @Override
    public void setattr(final Path file, final long timestamp) throws BackgroundException {
        // Applied to the cache first, bumping the parent generation. Local-only and ignored files
        // stop there. Others queue the change only with fs.sync.timestamp.enqueue, a Timestamp
        // feature and no write flag.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                super.setattr(file, timestamp);
                break;
            default:
                local.setattr(file, timestamp);
                generations.increment(file.getParent());
                switch(new LocalOnlyFilesStatusService(local, metadata).getStatus(file).getState()) {
                    case local:
                    case ignored:
                        // No network interaction required
                        return;
                    default:
                        if(preferences.getBoolean("fs.sync.timestamp.enqueue")) {
                            final Timestamp feature = this.getFeature(Timestamp.class);
                            if(null != feature) {
                                switch(new WriteInProgressStatusService(local, metadata).getStatus(file).getState()) {
                                    case unknown:
                                        queue.timestamp(local.toLocal(file), file, timestamp);
                                        break;
                                    default:
                                        // Additional timestamp change for an already new file pending for upload in queue is ignored
                                        break;
                                }
                            }
                        }
                        break;
                }
        }
    }

    @Override
    public void setattr(final Path file, final Permission permission) throws BackgroundException {
        // Same routing as the timestamp setattr, with fs.sync.chmod.enqueue and the UnixPermission
        // feature. A write flag, meaning a pending upload, suppresses the separate chmod.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                super.setattr(file, permission);
                break;
            default:
                local.setattr(file, permission);
                generations.increment(file.getParent());
                switch(new LocalOnlyFilesStatusService(local, metadata).getStatus(file).getState()) {
                    case local:
                    case ignored:
                        // No network interaction required
                        return;
                    default:
                        if(preferences.getBoolean("fs.sync.chmod.enqueue")) {
                            final UnixPermission feature = this.getFeature(UnixPermission.class);
                            if(null != feature) {
                                switch(new WriteInProgressStatusService(local, metadata).getStatus(file).getState()) {
                                    case unknown:
                                        queue.chmod(local.toLocal(file), file, permission);
                                        break;
                                    default:
                                        // Additional permission change for an already new file pending for upload in queue is ignored
                                        break;
                                }
                            }
                        }
                }
                break;
        }
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        // The icon buffer is read at offset for count bytes into chunk from position 0, and an
        // IOException is mapped to a BackgroundException.
        if(iconService.contains(file)) {
            try {
                return new BufferReadStrategy(iconService.asBuffer(file)).read(count, offset).read(chunk, 0, count);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
        // Remote and placeholder reads go through the superclass first. A failure there can still
        // be answered from the cache below.
        switch(readSwitch.getStatus(file).getState()) {
            case remote:
            case placeholder:
                try {
                    return super.read(file, chunk, offset, count);
                }
                catch(NotfoundException e) {
                    // Delete placeholder missing on remote
                    switch(readSwitch.getStatus(file).getState()) {
                        // The state is asked again after the failure. A placeholder whose remote
                        // file is gone has its cache entry deleted, and the not-found failure is
                        // thrown in either case.
                        case placeholder:
                            new DefaultCacheDeleteCallback(local, metadata, this)
                                    .delete(local.toLocal(file), file);
                            break;
                    }
                    throw e;
                }
                catch(BackgroundException e) {
                    // Only available offline in local cache
                    this.error(new SerializableOperation(Operation.read, local.toLocal(file), file), e);

                    // Other failures are recorded. A file with no downloaded content fails and is
                    // shown to the user. Files whose content is in the cache fall out of the
                    // switch and are read locally.
                    switch(new PlaceholderStatusService(local, metadata).getStatus(file).getState()) {
                        case unknown:
                        case placeholder:
                            log.warn(String.format("Cannot read from file %s with placeholder only in cache", file));
                            this.alert.alert(this.getHost(), e, new StringBuilder());
                            throw e;
                    }
                }
            default:
        }
        // In local cache
        switch(new PlaceholderStatusService(local, metadata).getStatus(file).getState()) {
            // Guard for content that exists only as a placeholder: reading it from the cache is
            // denied and shown to the user.
            case unknown:
            case placeholder:
                log.warn(String.format("Deny read from file %s with placeholder only in cache", file));
                final BackgroundException failure = new AccessDeniedException(
                        MessageFormat.format(LocaleFactory.localizedString("Download {0} failed", "Error"),
                                file.getName())).withFile(file);
                this.alert.alert(this.getHost(), failure, new StringBuilder());
                throw failure;
        }
        return local.read(file, chunk, offset, count);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        final Touch feature = this.getFeature(Touch.class);
        // Denied as access failure rather than unsupported, unless the name is temporary.
        if(!feature.isSupported(file.getParent(), file.getName()) && !this.temporary.contains(file)) {
            final BackgroundException failure = new AccessDeniedException(MessageFormat.format(LocaleFactory.localizedString("Upload {0} failed", "Error"),
                    file.getName())).withFile(file);
            this.alert.alert(this.getHost(), failure, new StringBuilder());
            throw failure;
        }
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return super.write(file, chunk, count, offset);
            // A placeholder has no local content, so writing into it is denied. The message reuses
            // the download failure text.
            case placeholder:
                log.warn(String.format("Deny write to file %s with placeholder only in cache", file));
                final BackgroundException failure = new AccessDeniedException(
                        MessageFormat.format(LocaleFactory.localizedString("Download {0} failed", "Error"),
                                file.getName())).withFile(file);
                this.alert.alert(this.getHost(), failure, new StringBuilder());
                throw failure;
            default:
                // Write in progress flag
                this.metadata.write(local.toLocal(file), MetadataStorage.Key.write, new NSDictionary());

                // The write flag is set on every call, before the data is written, and close
                // checks it before queuing the upload. The delayed operation's length is the cache
                // file's size before this chunk is written. It is skipped for temporary names and
                // while the queue already has an operation for the file.
                if(preferences.getBoolean("fs.sync.queue.submit.delay.enable")) {
                    if(!temporary.contains(file)) {
                        switch(new SyncQueueStatusService(queue).getStatus(file).getState()) {
                            case inprogress:
                                // Pending operation in queue
                                break;
                            default:
                                delay.submit(file,
                                        new SerializableOperation(Operation.write, local.toLocal(file), file)
                                                .withLength(local.toLocal(file).attributes().getSize())
                                                .withApplication(Application.notfound));
                                break;
                        }
                    }
                }
                return local.write(file, chunk, count, offset);
        }
    }

    @Override
    public Quota.Space quota(final Path workdir) throws BackgroundException {
        // Outside online mode the quota comes from the cache, which mount filled when the server
        // answered.
        if(mode == SyncOption.Mode.online) {
            return super.quota(workdir);
        }
        return local.quota(workdir);
    }

    /**
     * Only selective mode records failures, and only application failures. For them the serialized
     * operation and exception go into error metadata, and the path's state becomes error. Every
     * other mode or failure class is left unrecorded.
     */
    private void error(final SerializableOperation operation, final BackgroundException e) {
        if(mode == SyncOption.Mode.selective) {
            switch(diagnostics.determine(e)) {
                case application:
                    // File operation failure
                    metadata.write(operation.getLocal(), MetadataStorage.Key.error,
                            new DefaultExceptionSerializer().serialize(operation, e));

                    fileStatusChanged(Collections.singleton(operation.getRemote()), operation.getOperation(),
                            new FileStatusService.Status(FileStatusService.SyncState.error, new SerializableOperationException(operation, e)));
                    break;
            }
        }
    }
}
