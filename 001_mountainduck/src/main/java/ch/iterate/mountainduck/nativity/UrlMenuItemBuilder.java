/*
 * Builds two submenus, "Copy URL" and "Open URL", listing the URLs that each selected path's
 * filesystem reports through its UrlProvider. Each URL gets one entry in each submenu: the copy
 * entry puts the URL on the pasteboard and the open entry passes it to the browser launcher. The
 * result is an empty list when nothing is selected or when any path cannot be mapped, so a single
 * unresolvable path drops both submenus.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.UrlProvider;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.local.BrowserLauncher;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.SessionFilesystem;
import ch.iterate.mountainduck.service.PasteboardService;
import ch.iterate.mountainduck.service.PasteboardServiceFactory;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UrlMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(UrlMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final BrowserLauncher browserLauncher;

    private final PasteboardService pasteboardService;

    /**
     * Uses the browser launcher and pasteboard service from their factories; the other constructor
     * lets a caller supply both.
     */
    public UrlMenuItemBuilder() {
        this(BrowserLauncherFactory.get(), PasteboardServiceFactory.get());
    }

    public UrlMenuItemBuilder(final BrowserLauncher browserLauncher,
                              final PasteboardService pasteboardService) {
        this.browserLauncher = browserLauncher;
        this.pasteboardService = pasteboardService;
    }

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] files, final Set<Local> observed) {
        // No items at all for an empty selection, unlike the builders that fall back to the mount
        // points.
        if(Arrays.asList(files).isEmpty()) {
            return Collections.emptyList();
        }
        try {
            final ContextMenuItem copyUrlMenu = new ContextMenuItem(LocaleFactory.localizedString("Copy URL", "Main"));
            copyUrlMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));
            final ContextMenuItem openUrlMenu = new ContextMenuItem(LocaleFactory.localizedString("Open URL", "Main"));
            openUrlMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));
            // Both submenus collect entries for all selected paths in order. Example: two files
            // with three URLs each give six entries in each submenu.
            for(String path : files) {
                // map runs first and throws for a path outside any mount point, so the lookup
                // below only runs for paths that already resolved.
                final Path file = map(mountpoints, path);
                if(log.isLoggable(Level.FINE)) {
                    log.fine(String.format("Add URLs to menu for file %s", file));
                }
                final SessionFilesystem fs = lookup(mountpoints, path);
                final UrlProvider provider = fs.getFeature(UrlProvider.class);
                final DescriptiveUrlBag urls = provider.toUrl(file);
                for(DescriptiveUrl url : urls) {
                    // The label is cut to at most 80 characters by putting an ellipsis in the
                    // middle, while the action still uses the full URL. Example: a 100-character
                    // URL keeps its first 40 and last 39 characters around the ellipsis.
                    final ContextMenuItem menu = new ContextMenuItem(StringUtils.abbreviateMiddle(url.getUrl(), "\u2026", 80));
                    menu.setHelpText(url.getHelp());
                    menu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.url"));
                    // The selection passed to the action is ignored; each entry acts on the URL
                    // captured from its loop iteration.
                    menu.setContextMenuAction(new ContextMenuAction() {
                        @Override
                        public void onSelection(String[] paths) {
                            try {
                                // A pasteboard failure is only logged; the menu action returns
                                // normally.
                                pasteboardService.add(PasteboardService.Type.url, url.getUrl());
                            }
                            catch(LocalAccessDeniedException e) {
                                log.warning(String.format("Failure adding url to pasteboard. %s", e.getMessage()));
                            }
                        }
                    });
                    copyUrlMenu.addContextMenuItem(menu);
                }
                // Walks the same URL bag a second time to build matching entries with the same
                // labels for the open submenu.
                for(DescriptiveUrl url : urls) {
                    final ContextMenuItem menu = new ContextMenuItem(StringUtils.abbreviateMiddle(url.getUrl(), "\u2026", 80));
                    menu.setHelpText(url.getHelp());
                    menu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.url"));
                    menu.setContextMenuAction(new ContextMenuAction() {
                        @Override
                        public void onSelection(String[] paths) {
                            browserLauncher.open(url.getUrl());
                        }
                    });
                    openUrlMenu.addContextMenuItem(menu);
                }
            }
            // Both submenus are returned even if the providers reported no URLs and the submenus
            // are empty.
            return Arrays.asList(copyUrlMenu, openUrlMenu);
        }
        catch(BackgroundException e) {
            // Ignore
            log.severe(String.format("Failure running menu callback on selection %s. %s", Arrays.toString(files), e.getMessage()));
        }
        // Reached only after a BackgroundException from map, lookup or the URL provider.
        return Collections.emptyList();
    }
}
