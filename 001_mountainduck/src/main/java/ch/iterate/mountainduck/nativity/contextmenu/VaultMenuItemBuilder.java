/*
 * Builds one "Cryptomator" context menu whose create, lock and unlock submenus are each switched
 * on by a global preference. For every action, a validate method enables or disables the item
 * based on the vault registry, the sync status or whether a master key file can be found. The item
 * is then passed to attach together with a selection handler. With one filesystem, the action item
 * itself is validated and attached. With several, each filesystem gets a child item titled with
 * its bookmark name and protocol icon. The handlers create vaults through VaultService, or lock
 * and unlock them with background workers on the controller, and afterwards swap cache entries and
 * reload the affected paths.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.vault.RegistryVaultLoader;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemLoadVaultWorker;
import ch.iterate.mountainduck.fs.FilesystemLockVaultWorker;
import ch.iterate.mountainduck.fs.FilesystemMountResolver;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.VaultService;
import ch.iterate.mountainduck.service.VaultServiceFactory;
import ch.iterate.mountainduck.service.WindowAwareService;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage vaults
 */
public class VaultMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(VaultMenuItemBuilder.class.getName());

    /**
     * Global preferences decide which submenus and icons appear; per-host settings are read
     * through HostPreferencesFactory.
     */
    private final Preferences preferences = PreferencesFactory.get();

    /**
     * Source of the VaultService, of background execution for lock and unlock, and of the password
     * callback used when unlocking.
     */
    private final Controller controller;

    public VaultMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        // If any selected filesystem has Cryptomator disabled, the whole menu is left out. An
        // empty map skips this loop and still builds the menu.
        for(Filesystem fs : filesystems.keySet()) {
            if(!HostPreferencesFactory.get(fs.getHost()).getBoolean("cryptomator.enable")) {
                return Collections.emptyList();
            }
        }
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("Cryptomator", "Preferences"));
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.cryptomator.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.cryptomator.path"));
        }
        if(preferences.getBoolean("nativity.contextmenu.cryptomator.create.enable")) {
            final ContextMenuItem createVault = new ContextMenuItem(LocaleFactory.localizedString("New Encrypted Vault…", "Main"));
            for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
                // With exactly one filesystem there is no per-host child; the createVault item
                // itself is validated and bound.
                if(filesystems.size() == 1) {
                    attach(entry, validateCreateVaultMenu(entry.getKey(), createVault, entry.getValue()),
                        new CreateVaultMenuItemSelectionHandler());
                }
                else {
                    final Filesystem fs = entry.getKey();
                    // Each filesystem gets its own child item, so enabling and the handler apply
                    // only to that host's entries.
                    final ContextMenuItem filesystemMenuItem = validateCreateVaultMenu(fs, new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost())), entry.getValue());
                    final String icon = fs.getHost().getProtocol().icon();
                    if(StringUtils.isNotBlank(icon)) {
                        filesystemMenuItem.setIconPath(icon);
                    }
                    createVault.addContextMenuItem(attach(entry, filesystemMenuItem, new CreateVaultMenuItemSelectionHandler()));
                }
            }
            main.addContextMenuItem(createVault);
        }
        if(preferences.getBoolean("nativity.contextmenu.cryptomator.lock.enable")) {
            final ContextMenuItem lockVault = new ContextMenuItem(LocaleFactory.localizedString("Lock Vault", "Cryptomator"));
            for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
                // When a default vault name is set, one selected entry with any other name returns
                // an empty list. This drops the whole Cryptomator menu, including a create submenu
                // already built.
                if(StringUtils.isNotBlank(HostPreferencesFactory.get(entry.getKey().getHost()).getProperty("cryptomator.vault.name.default"))) {
                    // Selected files must match the default vault directory name
                    for(FilesystemEntry f : entry.getValue()) {
                        if(!StringUtils.equals(HostPreferencesFactory.get(entry.getKey().getHost()).getProperty("cryptomator.vault.name.default"), f.remote.getName())) {
                            return Collections.emptyList();
                        }
                    }
                }
                // Same single-filesystem or per-host-child pattern as for create.
                if(filesystems.size() == 1) {
                    attach(entry, validateLockMenuItem(entry.getKey(), lockVault, entry.getValue()),
                        new LockVaultMenuItemSelectionHandler());
                }
                else {
                    final Filesystem fs = entry.getKey();
                    final ContextMenuItem filesystemMenuItem = validateLockMenuItem(fs, new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost())), entry.getValue());
                    final String icon = fs.getHost().getProtocol().icon();
                    if(StringUtils.isNotBlank(icon)) {
                        filesystemMenuItem.setIconPath(icon);
                    }
                    lockVault.addContextMenuItem(attach(entry, filesystemMenuItem, new LockVaultMenuItemSelectionHandler()));
                }
            }
            main.addContextMenuItem(lockVault);
        }
        // Same layout as create and lock, but enabling is decided by validateUnlockMenu.
        if(preferences.getBoolean("nativity.contextmenu.cryptomator.unlock.enable")) {
            final ContextMenuItem unlockVault = new ContextMenuItem(LocaleFactory.localizedString("Unlock Vault", "Cryptomator"));
            for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
                if(filesystems.size() == 1) {
                    attach(entry, validateUnlockMenu(entry.getKey(), unlockVault, entry.getValue()),
                        new UnlockVaultMenuItemSelectionHandler());
                }
                else {
                    final Filesystem fs = entry.getKey();
                    final ContextMenuItem filesystemMenuItem = validateUnlockMenu(fs, new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost())), entry.getValue());
                    final String icon = fs.getHost().getProtocol().icon();
                    if(StringUtils.isNotBlank(icon)) {
                        filesystemMenuItem.setIconPath(icon);
                    }
                    unlockVault.addContextMenuItem(attach(entry, filesystemMenuItem, new UnlockVaultMenuItemSelectionHandler()));
                }
            }
            main.addContextMenuItem(unlockVault);
        }
        log.debug("Add menu {}", main);
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
    }

    /**
     * Disables the item as soon as one selected entry is already in the vault registry. An empty
     * selection leaves the item as it was.
     */
    private ContextMenuItem validateCreateVaultMenu(final Filesystem fs, final ContextMenuItem menu, final List<FilesystemEntry> selected) {
        for(final FilesystemEntry f : selected) {
            final VaultRegistry registry = fs.getVaultRegistry();
            if(registry.contains(f.remote)) {
                // Disable for files already in a registered vault
                menu.setEnabled(false);
                break;
            }
        }
        return menu;
    }


    /**
     * Creates a vault in the directory of the first selected entry only, through a VaultService
     * bound to the window the menu was opened in.
     */
    private class CreateVaultMenuItemSelectionHandler implements MenuItemSelectionHandler {
        @Override
        public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
            final VaultService vaultService = VaultServiceFactory.get(controller);
            // Attach service to active window
            WindowAwareService.setWindow(vaultService, window);
            for(final FilesystemEntry selected : list) {
                log.debug("Create new vault in {}", selected);
                // For a file, the vault goes into its parent directory.
                final Path workdir = selected.remote.isDirectory() ? selected.remote : selected.remote.getParent();
                vaultService.create(fs, workdir, new VaultService.Callback() {
                    @Override
                    public void done(final Path vault) {
                        // After creation, reloads the working directory, mapped to its local mount
                        // path, so the new vault shows up.
                        new InvalidatingReloadService(fs).reload(workdir, new FilesystemMountResolver(fs.getOperations()).resolve(workdir));
                    }
                });
                // Execute for first selected file only
                break;
            }
        }
    }

    /**
     * Disables the item at the first entry whose sync is in progress, or at the first that is not
     * a registered vault; either reason is enough to stop. An empty list leaves it enabled.
     */
    private ContextMenuItem validateLockMenuItem(final Filesystem fs, final ContextMenuItem menu, final List<FilesystemEntry> list) {
        for(final FilesystemEntry selected : list) {
            if(fs.getStatus(selected.remote).getState() == FileStatusService.SyncState.inprogress) {
                menu.setEnabled(false);
                break;
            }
            final VaultRegistry registry = fs.getVaultRegistry();
            if(!registry.contains(selected.remote)) {
                log.debug("No vault registered for file {}", selected.remote);
                // Disable not mapped files and folders
                menu.setEnabled(false);
                break;
            }
        }
        return menu;
    }

    /**
     * Starts one background lock worker per selected entry. Each worker's cleanup reloads every
     * selected entry, so N selections cause N full reload passes.
     */
    private class LockVaultMenuItemSelectionHandler implements MenuItemSelectionHandler {
        @Override
        public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
            for(final FilesystemEntry selected : list) {
                log.debug("Lock vault in {}", selected);
                controller.background(new WorkerBackgroundAction(controller, fs.getPool(),
                    new FilesystemLockVaultWorker(fs.getOperations(), fs.getVaultRegistry(), selected.remote) {
                        @Override
                        public void cleanup(final Path vault) {
                            // Re-keys the cache from the selected path to the path the worker
                            // returns after locking.
                            fs.getCache().swap(selected.remote, vault);
                            for(final FilesystemEntry f : list) {
                                new InvalidatingReloadService(fs).reload(f.remote, f.local);
                            }
                        }
                    }
                ));
            }
        }
    }

    /**
     * Starts disabled and is enabled only by finding the master key file in a directory that is
     * not yet registered. Files and registered directories are skipped. Example: with a file and
     * an unregistered folder holding the key, the file is skipped and the folder enables the item.
     */
    private ContextMenuItem validateUnlockMenu(final Filesystem fs, final ContextMenuItem menu, final List<FilesystemEntry> selected) {
        menu.setEnabled(false);
        for(final FilesystemEntry s : selected) {
            if(!s.remote.isDirectory()) {
                continue;
            }
            // A directory whose sync is in progress ends the search, so the item stays disabled
            // even if a later entry would qualify.
            if(fs.getStatus(s.remote).getState() == FileStatusService.SyncState.inprogress) {
                // Dynamically disable in-progress files and folders
                menu.setEnabled(false);
                break;
            }
            final VaultRegistry registry = fs.getVaultRegistry();
            if(registry.contains(s.remote)) {
                continue;
            }
            // Check if vault master key file exists
            final String filename = HostPreferencesFactory.get(fs.getHost()).getProperty("cryptomator.vault.masterkey.filename");
            try {
                // The first directory where the lookup succeeds without throwing decides the
                // result: a non-null key enables the item, and the loop stops either way.
                final Path key = fs.getOperations().find(s.remote, filename, FilesystemCallbacks.Flags.offline);
                log.debug("Found vault key file {}", key);
                menu.setEnabled(null != key);
                break;
            }
            catch(BackgroundException e) {
                log.debug("No {} found in {}", filename, s.remote);
            }
        }
        return menu;
    }

    /**
     * Loads each selected vault in the background through the registry loader, which can prompt
     * for a password via the controller's callback. Afterwards the cache entry moves to the vault
     * home and every selected entry is reloaded.
     */
    private class UnlockVaultMenuItemSelectionHandler implements MenuItemSelectionHandler {
        @Override
        public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
            for(final FilesystemEntry selected : list) {
                log.debug("Unlock vault in {}", selected);
                controller.background(new WorkerBackgroundAction(controller, fs.getPool(),
                    new FilesystemLoadVaultWorker(fs.getOperations(),
                        new RegistryVaultLoader(fs.getVaultRegistry(), PasswordCallbackFactory.get(controller)), selected.remote) {
                        @Override
                        public void cleanup(final Vault vault) {
                            fs.getCache().swap(selected.remote, vault.getHome());
                            for(final FilesystemEntry f : list) {
                                new InvalidatingReloadService(fs).reload(f.remote, f.local);
                            }
                        }
                    }
                ));
            }
        }
    }
}
