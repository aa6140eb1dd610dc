/*
 * Serves a remote bookmark as a local NFSv4.1 volume: it runs an in-process NFS server on the
 * loopback address and then asks the platform mount service to attach that server to a local
 * directory. The constructor builds one layered chain of filesystem operations, and the inode
 * mapper and directory generations it creates are shared with the NFS delegate built at mount
 * time. `mount` must run before `unmount`, because it records the volume, starts reachability
 * checks and the RPC server, and only then mounts. `unmount` reverses those steps and always
 * closes the delegate and operations.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PreferencesUseragentProvider;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.local.WorkspaceRevealService;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectCallback;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DirectoryGenerationsFilesystemOperations;
import ch.iterate.mountainduck.fs.DirectoryVolumeService;
import ch.iterate.mountainduck.fs.FIFinderSyncController;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemDirectoryGenerations;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemOperationsFactory;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.fs.LocalizedFilesystemOperations;
import ch.iterate.mountainduck.fs.MountService;
import ch.iterate.mountainduck.fs.MountServiceFactory;
import ch.iterate.mountainduck.fs.TimestampFilesystemDirectoryGenerations;
import ch.iterate.mountainduck.fs.VolumeIconServiceFilesystemOperations;
import ch.iterate.mountainduck.fs.VolumeService;
import ch.iterate.mountainduck.service.BackgroundRevealService;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.lock.ReentrantPathLock;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.sun.jna.LastErrorException;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.concurrent.LinkedTransferQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.ExportFile;
import org.dcache.nfs.v4.EphemeralClientRecoveryStore;
import org.dcache.nfs.v4.NFSServerV41;
import org.dcache.nfs.v4.NFSv4StateHandler;
import org.dcache.nfs.vfs.Inode;
import org.dcache.oncrpc4j.rpc.OncRpcProgram;
import org.dcache.oncrpc4j.rpc.OncRpcSvc;
import org.dcache.oncrpc4j.rpc.OncRpcSvcBuilder;
import org.dcache.oncrpc4j.rpc.net.IpProtocolType;
import org.glassfish.grizzly.threadpool.FixedThreadPool;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

public class NfsFilesystem implements Filesystem {
    private static final Logger log = LogManager.getLogger(NfsFilesystem.class.getName());

    // Instance Dependencies
    private final ProxyController controller;
    private final Host bookmark;
    /**
     * Translates between remote paths and NFS inodes; the same instance goes to the operations
     * factory, the mount service and each mount's delegate, so inode numbers stay the same across
     * those layers until `unmount` clears it.
     */
    private final NfsInodeMapper fileid;
    /**
     * Shared by the generation-tracking operations wrapper and the NFS delegate, so both see the
     * same directory generation values.
     */
    private final FilesystemDirectoryGenerations generations;
    private final FilesystemOperations<Inode> operations;

    private final ReloadService reload;
    private final MountService mount;
    private final VolumeService volumes;
    private final BackgroundRevealService reveal;
    private final FilesystemOperationsReachability reachability;
    /**
     * Passed to the default operations factory; the code here never locks it itself.
     */
    private final PathLock<Boolean> directorylock = new ReentrantPathLock();

    // Instance Configuration
    private final Preferences preferences = PreferencesFactory.get();

    // Instance configuration
    private final ThreadPoolConfig configuration = ThreadPoolConfig.defaultConfig();
    /**
     * Null until `mount` builds the server; `unmount` checks for null before stopping it.
     */
    private OncRpcSvc rpc;
    /**
     * Null until `mount` stores the volume, which `unmount` relies on to refuse being called
     * first.
     */
    private Local volume;
    /**
     * Rebuilt on each mount as a stack of wrappers, with the jukebox wrapper outermost.
     */
    protected NfsVirtualFileSystem delegate;

    public NfsFilesystem(final ProxyController controller, final Host bookmark, final ConnectMode mode, final FilesystemSessionPool pool,
                         final ReloadService reload, final FileBadgeService badge, final ConnectCallback connect) {
        // Core and maximum size are both set from one preference, so the pool never grows or
        // shrinks. The unbounded transfer queue holds extra requests instead of rejecting them,
        // and the worker threads are non-daemon.
        final int threadPoolSize = preferences.getInteger("fs.pool.threads");
        configuration.setCorePoolSize(threadPoolSize).setMaxPoolSize(threadPoolSize);
        configuration.setPoolName("NFS Worker Thread");
        configuration.setQueue(new LinkedTransferQueue<>());
        configuration.setDaemon(false);
        this.executor = new FixedThreadPool(configuration);

        this.controller = controller;
        this.bookmark = bookmark;
        this.fileid = new NfsInodeMapper(new InodeMapper(bookmark.getProtocol().getCaseSensitivity()));
        this.generations = new TimestampFilesystemDirectoryGenerations();
        this.reload = reload;
        this.reachability = new FilesystemOperationsReachability(bookmark, this);
        // From outside in: localized display names, then volume icons, then directory generation
        // tracking, around the default operations from the factory. Calls pass through every layer
        // in that order.
        this.operations = new LocalizedFilesystemOperations(new VolumeIconServiceFilesystemOperations(new DirectoryGenerationsFilesystemOperations(
                FilesystemOperationsFactory.getDefault(controller, bookmark, mode, fileid, generations, badge, reload, connect, pool, directorylock, reachability),
                generations
        ), new ICNSVolumeIconService()), new LocalizedVolumeDisplaynameService());
        this.mount = MountServiceFactory.get(fileid);
        this.volumes = new DirectoryVolumeService();
        this.reveal = new BackgroundRevealService(new WorkspaceRevealService());
    }

    @Override
    public Filesystem setup() {
        // The prompt appears only when the preference allows it and the Finder extension is
        // currently disabled; otherwise setup does nothing.
        if(preferences.getBoolean("finderextension.prompt.enable")) {
            if(!FIFinderSyncController.isExtensionEnabled()) {
                // Prompt to open System Preferences to enable the disabled extension
                final AlertController controller = new AlertController() {
                    @Override
                    public NSAlert loadAlert() {
                        NSAlert alert = NSAlert.alert(
                                LocaleFactory.localizedString("Enable Finder Extension", "Disk"),
                                MessageFormat.format(LocaleFactory.localizedString("Open System Preferences to enable the {0} Finder Extension.", "Disk"), preferences.getProperty("application.name")),
                                LocaleFactory.localizedString("Open System Preferences", "Disk"),
                                null,
                                LocaleFactory.localizedString("Cancel", "Configuration")
                        );
                        alert.setShowsSuppressionButton(true);
                        alert.suppressionButton().setTitle(LocaleFactory.localizedString("Don't ask again", "Configuration"));
                        alert.setAlertStyle(1);
                        return alert;
                    }
                };
                controller.alert(controller, new SheetCallback() {
                    @Override
                    public void callback(final int returncode) {
                        // Ticking the suppression box turns the preference off, so later calls to
                        // setup skip the prompt whatever button was pressed.
                        if(controller.isSuppressed()) {
                            preferences.setProperty("finderextension.prompt.enable", false);
                        }
                        // A return code of 1 opens the system's extension management interface;
                        // any other code only closes the alert.
                        if(1 == returncode) {
                            FIFinderSyncController.showExtensionManagementInterface();
                        }
                    }
                });
            }
        }
        return this;
    }

    @Override
    public Local getMountpoint() {
        return volume;
    }

    @Override
    public FilesystemOperations<Inode> getOperations() {
        return operations;
    }

    @Override
    public ReloadService getReloadService() {
        return reload;
    }

    @Override
    public VolumeService getVolumeService() {
        return volumes;
    }

    @Override
    public RevealService getRevealService() {
        return reveal;
    }

    @Override
    public Reachability getReachabilityService() {
        return reachability;
    }

    /**
     * The Concurrency thread pool used for Grizzly
     */
    protected final FixedThreadPool executor;

    @Override
    public Local mount(final Path workdir, final Options options) throws BackgroundException {
        // Borrows a mount directory for this bookmark and working directory from the volume
        // service; `unmount` hands it back with `release`.
        return this.mount(workdir, volumes.borrow(bookmark, workdir), options);
    }

    protected Local mount(final Path workdir, final Local volume, final Options options) throws BackgroundException {
        // Stored before anything that can fail, so `unmount` can still clean up after a partly
        // completed mount.
        this.volume = volume;
        // Initialize session and open remote connection
        log.info("Mount {} with options {} and operations {} to {}", workdir, options, operations, volume);
        // The remote session is opened before the NFS server exists, so no client request can
        // arrive before the operations are ready.
        operations.open(workdir, volume);
        reachability.start();
        // TCP only and bound to the loopback address, so only local clients can connect.
        // Auto-publish is disabled, so the service is not announced to a port mapper, and requests
        // run on the fixed worker pool.
        rpc = new OncRpcSvcBuilder()
                .withTCP()
                .withBindAddress(InetAddress.getLoopbackAddress().getHostAddress())
                .withIpProtocolType(IpProtocolType.TCP)
                .withWorkerThreadIoStrategy()
                .withoutAutoPublish()
                .withWorkerThreadExecutionService(executor)
                .build();
        final ExportFile exports;
        try {
            // A single export of the root to any client, read-write, without root squashing and
            // with ACLs. The text is constant, so the IOException branch is only there to map the
            // checked exception.
            exports = new ExportFile(new StringReader("/ *(rw,no_root_squash,acl)"));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        delegate = new NfsFileSystemDelegate(bookmark, volume, this.operations, this.generations, workdir, fileid);
        if(this.preferences.getBoolean("fs.metadata.cache.enable")) {
            // The metadata cache sits between the jukebox wrapper and the delegate that calls the
            // remote operations, and is left out completely when the preference is off.
            delegate = new NfsMetadataCache(delegate, this.preferences.getInteger("fs.metadata.cache.size"), this.preferences.getInteger("fs.metadata.cache.expiry.ms"));
        }
        delegate = new NfsJukeboxDelegate(delegate, this.preferences.getInteger("fs.nfs.jukebox.timeout.seconds"));
        final NFSServerV41 nfs4 = new NFSServerV41.Builder()
                .withOperationExecutor(new NfsOperationFactory(delegate))
                .withVfs(delegate)
                .withStateHandler(new NFSv4StateHandler(Duration.ofSeconds(Integer.MAX_VALUE), 0, new EphemeralClientRecoveryStore(),
                        new NfsClientCache())
                )
                .withExportTable(exports)
                .withImplementationName(new PreferencesUseragentProvider().get())
                .withImplementationDomain(MetadataStorage.identifier)
                .build();
        // 100003 is the standard ONC RPC program number for NFS, registered here for version 4.
        rpc.register(new OncRpcProgram(100003, 4), nfs4);
        try {
            rpc.start();
            // No port is configured, so the actual port is only known after start and is read back
            // from the running service.
            log.info("Listening for TCP on port {}", rpc.getInetSocketAddress(IpProtocolType.TCP).getPort());
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        final InetSocketAddress address = rpc.getInetSocketAddress(IpProtocolType.TCP);
        log.debug("Resolved address {}", address);
        // The mount service gets the loopback address and the bound port so the system mounts the
        // local server onto the volume directory.
        mount.mount(bookmark, address, workdir, volume, options);
        return volume;
    }

    @Override
    public void unmount() throws BackgroundException {
        // Called before any mount, there is no directory to release, so this fails with access
        // denied.
        if(null == volume) {
            throw new LocalAccessDeniedException();
        }
        try {
            // Teardown order: stop reveal and reachability work, unmount the volume, release it,
            // stop the RPC server, then drop inode mappings.
            reveal.close();
            reachability.stop();
            mount.unmount(volume);
            // Clear pre-allocated mount
            volumes.release(volume);
            if(rpc != null) {
                rpc.stop();
            }
            fileid.clear();
            // Remove as mount point
            try {
                log.debug("Remove directory for mountpoint {}", volume);
                // The mount directory is removed last. A missing or protected directory is only
                // logged, so unmount does not fail because of it.
                volume.delete();
            }
            catch(AccessDeniedException | NotfoundException e) {
                log.warn("Failure removing volume directory {}", volume);
            }
        }
        catch(LastErrorException e) {
            // JNA reports native failures as LastErrorException, which is mapped to a background
            // exception here.
            throw new StringErrorExceptionMappingService().map(e);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
        finally {
            // Close remote connections
            if(delegate != null) {
                // Runs even when an earlier step throws, so remote connections are always closed;
                // delegate is null if no mount reached the point where it is built.
                delegate.close();
            }
            operations.close();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NfsFilesystem{");
        sb.append("bookmark=").append(bookmark);
        sb.append(", volume=").append(volume);
        sb.append(", operations=").append(operations);
        sb.append('}');
        return sb.toString();
    }
}
