/*
 * Builds the "Copy URL" and "Open URL" context menu items for the entries selected across one or
 * more filesystems. build asks each filesystem's UrlProvider for the URLs of every selected remote
 * path. It may add custom-scheme URLs and narrow the list to one URL type, both set in host
 * preferences, and pools everything into one bag. add turns that bag into a direct action on the
 * item or a submenu of grouped headers. The inner action classes, run when the user picks an item,
 * copy the captured URLs to the pasteboard or open them through the builder's browser launcher.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.UrlProvider;
import ch.cyberduck.core.local.BrowserLauncher;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.preferences.HostPreferences;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.shared.CustomSchemeUrlProvider;
import ch.cyberduck.ui.pasteboard.PasteboardService;
import ch.cyberduck.ui.pasteboard.PasteboardServiceFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create web URLs for selected files from active filesystem
 */
public class UrlMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(UrlMenuItemBuilder.class.getName());

    /**
     * Held by the builder and used only later, when a CopyContextMenuAction or
     * OpenContextMenuAction fires.
     */
    private final BrowserLauncher browserLauncher;
    private final PasteboardService pasteboardService;

    /**
     * URL actions
     */
    private enum Type {
        copy,
        open,
    }

    /**
     * Uses the platform factories; the two-argument constructor lets callers supply their own
     * launcher and pasteboard.
     */
    public UrlMenuItemBuilder() {
        this(BrowserLauncherFactory.get(), PasteboardServiceFactory.get());
    }

    public UrlMenuItemBuilder(final BrowserLauncher browserLauncher, final PasteboardService pasteboardService) {
        this.browserLauncher = browserLauncher;
        this.pasteboardService = pasteboardService;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem copyUrlMenu = new ContextMenuItem(LocaleFactory.localizedString("Copy URL", "Main"));
        // An icon is set only when the preference holds a non-blank path; otherwise the item has
        // no icon.
        if(StringUtils.isNotBlank(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.copy.path"))) {
            copyUrlMenu.setIconPath(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.copy.path"));
        }
        final ContextMenuItem openUrlMenu = new ContextMenuItem(LocaleFactory.localizedString("Open URL", "Main"));
        if(StringUtils.isNotBlank(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.open.path"))) {
            openUrlMenu.setIconPath(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.open.path"));
        }
        // One bag for every filesystem, so URLs for entries on different hosts end up in the same
        // menu.
        DescriptiveUrlBag urls = new DescriptiveUrlBag();
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            final Filesystem filesystem = entry.getKey();
            final HostPreferences preferences = HostPreferencesFactory.get(filesystem.getHost());
            // The provider is looked up once per filesystem and reused for all of its selected
            // entries.
            final UrlProvider provider = filesystem.getFeature(UrlProvider.class);
            final List<FilesystemEntry> files = entry.getValue();
            for(FilesystemEntry file : files) {
                log.debug("Add URLs to menu for file {}", file);
                DescriptiveUrlBag list = provider.toUrl(file.remote);
                // Custom-scheme URLs are added per host, only when that host's preference enables
                // them.
                if(preferences.getBoolean("nativity.contextmenu.url.schemes.enable")) {
                    list.addAll(new CustomSchemeUrlProvider(filesystem.getHost()).toUrl(file.remote));
                }
                // The filter value must name a DescriptiveUrl.Type constant, because Enum.valueOf
                // throws IllegalArgumentException for any other name.
                if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.url.filter"))) {
                    urls.addAll(list.filter(DescriptiveUrl.Type.valueOf(preferences.getProperty("nativity.contextmenu.url.filter"))));
                }
                else {
                    urls.addAll(list);
                }
            }
        }
        // With no URLs, both items are still returned but disabled and without an action.
        if(urls.isEmpty()) {
            copyUrlMenu.setEnabled(false);
            openUrlMenu.setEnabled(false);
        }
        else {
            this.add(copyUrlMenu, urls, Type.copy);
            this.add(openUrlMenu, urls, Type.open);
        }
        // The result always has two items, in the order copy then open.
        return Arrays.asList(copyUrlMenu, openUrlMenu);
    }

    private void add(final ContextMenuItem menu, final DescriptiveUrlBag urls, final Type type) {
        // Groups URLs by their help text. Each distinct help text becomes one header in the
        // submenu.
        final Map<String, List<DescriptiveUrl>> collected = urls.stream().collect(Collectors.groupingBy(DescriptiveUrl::getHelp));
        // Shortcut for exactly one URL: the action goes on the top item itself, with no submenu.
        // Two URLs sharing the same help text give one key but a list of size 2, so they fall
        // through to a submenu with a single header.
        if(collected.keySet().size() == 1) {
            for(List<DescriptiveUrl> list : collected.values()) {
                if(list.size() == 1) {
                    for(final DescriptiveUrl url : list) {
                        switch(type) {
                            case copy:
                                menu.setContextMenuAction(new CopyContextMenuAction(new DescriptiveUrlBag(Collections.singletonList(url))));
                                break;
                            case open:
                                menu.setContextMenuAction(new OpenContextMenuAction(new DescriptiveUrlBag(Collections.singletonList(url))));
                                break;
                        }
                        return;
                    }
                }
            }
        }
        // groupingBy gives no key order, so headers are sorted by help text to keep the submenu
        // order stable.
        for(Map.Entry<String, List<DescriptiveUrl>> group : collected.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList())) {
            // The header carries the action for its whole group, so picking it copies or opens
            // every URL listed under it.
            final ContextMenuItem headerItem = new ContextMenuItem(group.getKey());
            switch(type) {
                case copy:
                    if(StringUtils.isNotBlank(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.copy.path"))) {
                        headerItem.setIconPath(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.copy.path"));
                    }
                    headerItem.setContextMenuAction(new CopyContextMenuAction(new DescriptiveUrlBag(group.getValue())));
                    break;
                case open:
                    if(StringUtils.isNotBlank(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.open.path"))) {
                        headerItem.setIconPath(PreferencesFactory.get().getProperty("nativity.contextmenu.icon.url.open.path"));
                    }
                    headerItem.setContextMenuAction(new OpenContextMenuAction(new DescriptiveUrlBag(group.getValue())));
                    break;
            }
            menu.addContextMenuItem(headerItem);
            for(DescriptiveUrl url : group.getValue()) {
                // Previews longer than 80 characters are shortened in the middle with an ellipsis,
                // which keeps the start and end of the URL visible.
                final ContextMenuItem item = new ContextMenuItem(StringUtils.abbreviateMiddle(url.getPreview(), "\u2026", 80));
                // Disabled entries act as labels showing the URLs a header covers; they have no
                // action.
                item.setEnabled(false);
                item.setHelpText(url.getHelp());
                menu.addContextMenuItem(item);
            }
        }
    }

    /**
     * Empty because each menu item carries its own ContextMenuAction built in add.
     */
    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
    }

    /**
     * Ignores the paths and window passed at selection time and uses the URLs captured when the
     * menu was built.
     */
    private final class CopyContextMenuAction implements ContextMenuAction {
        private final DescriptiveUrlBag urls;

        public CopyContextMenuAction(final DescriptiveUrlBag urls) {
            this.urls = urls;
        }

        @Override
        public void onSelection(final String[] paths, final Object window) {
            StringBuilder text = new StringBuilder();
            // Joins the URLs with the platform line separator and adds none after the last one.
            // For two URLs a and b on Unix, the text is "a\nb".
            for(final Iterator<DescriptiveUrl> iter = urls.iterator(); iter.hasNext(); ) {
                final DescriptiveUrl url = iter.next();
                text.append(url.getUrl());
                if(iter.hasNext()) {
                    text.append(System.getProperty("line.separator"));
                }
            }
            pasteboardService.add(PasteboardService.Type.url, text.toString());
        }
    }

    /**
     * Launches the browser once per captured URL, so a header over three URLs opens three pages.
     */
    private final class OpenContextMenuAction implements ContextMenuAction {
        private final DescriptiveUrlBag urls;

        public OpenContextMenuAction(final DescriptiveUrlBag urls) {
            this.urls = urls;
        }

        @Override
        public void onSelection(final String[] paths, final Object window) {
            for(DescriptiveUrl url : urls) {
                browserLauncher.open(url.getUrl());
            }
        }
    }
}
