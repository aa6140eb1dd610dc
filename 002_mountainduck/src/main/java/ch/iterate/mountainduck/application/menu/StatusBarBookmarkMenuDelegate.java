/*
 * Builds and keeps current the status bar menu: a sync status item with its own submenu, fixed top
 * and bottom entries, and bookmarks grouped by host group. The whole menu is built only when the
 * inherited populated check fails, and mount, collection and sync notifications mark it for
 * rebuild. Status, indexer and progress callbacks redraw the sync item only while the menu is
 * open, and a rate limiter with a delayed fallback throttles them. Bookmark clicks go to the
 * connect and reveal callbacks, and group and bookmark submenus go to BookmarkMenuHandler.
 * filter() narrows the bookmarks and rebuilds only the bookmark part, between the search marker
 * and the bottom items.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSColor;
import ch.cyberduck.binding.application.NSFont;
import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSAttributedString;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSMutableAttributedString;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.CollectionListener;
import ch.cyberduck.core.DelegatingHostFilter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostFilter;
import ch.cyberduck.core.HostGroups;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.UserDateFormatterFactory;
import ch.cyberduck.core.formatter.SizeFormatterFactory;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.ApplicationFinderFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.resources.IconCache;
import ch.cyberduck.core.resources.IconCacheFactory;
import ch.cyberduck.core.sparkle.MenuItemSparkleUpdateHandler;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.core.threading.MainAction;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.cyberduck.core.updater.UpdateChecker;
import ch.cyberduck.ui.cocoa.delegate.AbstractMenuDelegate;
import ch.cyberduck.ui.cocoa.delegate.CollectionMenuDelegate;
import ch.cyberduck.ui.cocoa.delegate.HistoryMenuDelegate;
import ch.cyberduck.ui.cocoa.delegate.MenuCallback;
import ch.cyberduck.ui.cocoa.delegate.RendezvousMenuDelegate;
import ch.iterate.mountainduck.application.StatusBarController;
import ch.iterate.mountainduck.bookmarks.HostGroupsFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DelayedSubmitter;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.BookmarkSortingComparators;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.google.common.util.concurrent.RateLimiter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSInteger;

/**
 * Also a background status listener, so the refresh overloads receive sync queue, indexer and
 * transfer progress notifications. Bookmarks are added straight to the menu, not through
 * index-based delegate callbacks.
 */
public class StatusBarBookmarkMenuDelegate extends CollectionMenuDelegate<Host> implements BackgroundStatusListener {
    private static final Logger log = LogManager.getLogger(StatusBarBookmarkMenuDelegate.class.getName());

    /**
     * Attributes for the progress line in the sync submenu: a monospaced-digit font at normal
     * system size, so changing numbers keep their width. Also middle truncation and secondary
     * label colour. The three objects pair in order with the three keys in the second array.
     */
    private static final NSDictionary PROGRESS_FONT_ATTRIBUTES = NSDictionary.dictionaryWithObjectsForKeys(
            NSArray.arrayWithObjects(new NSObject[]{
                    NSFont.monospacedDigitSystemFontOfSize(NSFont.systemFontSize()),
                    BundleController.PARAGRAPH_STYLE_LEFT_ALIGNMENT_TRUNCATE_MIDDLE,
                    NSColor.secondaryLabelColor(),
            }), NSArray.arrayWithObjects(new String[]{"NSFont", "NSParagraphStyle", "NSColor"})
    );

    /**
     * Same attributes as the progress line but at small system size; used for the second line of
     * the sync status item's title.
     */
    private static final NSDictionary STATUS_FONT_ATTRIBUTES = NSDictionary.dictionaryWithObjectsForKeys(
            NSArray.arrayWithObjects(new NSObject[]{
                    NSFont.monospacedDigitSystemFontOfSize(NSFont.smallSystemFontSize()),
                    BundleController.PARAGRAPH_STYLE_LEFT_ALIGNMENT_TRUNCATE_MIDDLE,
                    NSColor.secondaryLabelColor(),
            }), NSArray.arrayWithObjects(new String[]{"NSFont", "NSParagraphStyle", "NSColor"})
    );

    /**
     * Attributes for the small secondary lines under bookmark, group and recent file titles: menu
     * font at small size, middle truncation, secondary colour.
     */
    public static final NSDictionary HELP_FONT_ATTRIBUTES = NSDictionary.dictionaryWithObjectsForKeys(
            NSArray.arrayWithObjects(new NSObject[]{
                    NSFont.menuFontOfSize(NSFont.smallSystemFontSize()),
                    BundleController.PARAGRAPH_STYLE_LEFT_ALIGNMENT_TRUNCATE_MIDDLE,
                    NSColor.secondaryLabelColor(),
            }), NSArray.arrayWithObjects(new String[]{"NSFont", "NSParagraphStyle", "NSColor"})
    );

    private final Preferences preferences = PreferencesFactory.get();

    private final IconCache<NSImage> icons = IconCacheFactory.get();

    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();

    /**
     * Target for most fixed menu actions (about, update, help, quota, preferences, quit, pause,
     * resume, activity, reveal, clear).
     */
    private final StatusBarController controller;

    /**
     * Supplies the custom view that is placed inside searchMenu.
     */
    private final StatusBarSearchController search;

    private final AbstractHostCollection bookmarks;

    private final NSMenuItem updaterMenuItem;

    /**
     * Builds each bookmark's submenu, sets the mount state on bookmark and group items, and
     * receives the group connect and disconnect actions.
     */
    private final BookmarkMenuHandler handler;

    /**
     * Handles clicks on bookmark items by chaining a connect callback and a reveal callback over
     * the bookmark collection.
     */
    private final MenuCallback callback;

    private final NSMenu historyMenu = NSMenu.menu();

    private final HistoryMenuDelegate historyMenuDelegate;

    private final NSMenu rendezvousMenu = NSMenu.menu();

    private final RendezvousMenuDelegate rendezvousMenuDelegate;

    private final NSMenu sortMenu = NSMenu.menu();

    private final SortMenuDelegate sortMenuDelegate;

    /**
     * Top item of the menu, shown only when selective or integrated sync mode is enabled; its
     * title, icon and submenu are rewritten by setStatus.
     */
    private final NSMenuItem syncMenu = NSMenuItem.itemWithTitle(LocaleFactory.localizedString("Up to date", "Disk"), null, "");
    /**
     * Disabled line inside the sync submenu showing transfer progress text; it is kept across
     * rebuilds so the last progress text survives.
     */
    private final NSMenuItem progressMenu = NSMenuItem.itemWithTitle(LocaleFactory.localizedString("Idle", "Status"), null, "");
    /**
     * Item hosting the search view; its represented object marks where bookmark items start.
     */
    private final NSMenuItem searchMenu = NSMenuItem.itemWithTitle(LocaleFactory.localizedString("Search…", "Main"), null, "");
    private final NSMenu syncSubMenu = NSMenu.menu();

    /**
     * Builders for entries above the bookmarks; its size is subtracted in itemForIndex to turn a
     * menu row into a bookmark index.
     */
    private final List<MenuItemBuilder> top;
    /**
     * Builders for entries below the bookmarks; they are rebuilt into new items each time the menu
     * is populated.
     */
    private final List<MenuItemBuilder> bottom;

    private final HostGroups groups = HostGroupsFactory.get();
    /**
     * Always wraps the protocol filter, so bookmarks of an unusable protocol stay hidden even
     * after filter() adds a search filter.
     */
    private HostFilter filter = new DelegatingHostFilter(HostFilter.BYPROTOCOL);

    /**
     * Rate is permits per second derived from the delay setting; for example, a delay of 250 ms
     * gives 1000.0 / 250 = 4 immediate redraws per second. With a delay of 0 the division gives
     * infinity.
     */
    private final RateLimiter limiter = RateLimiter.create(1000.0 / preferences.getInteger("menu.sync.update.delay.ms"));
    /**
     * Fallback for redraws refused by the limiter. After the configured delay it passes the action
     * to invoke and reports success by returning true.
     */
    private final DelayedSubmitter<InterfaceRefresh, MainAction> delay = new DelayedSubmitter<>(
            action -> {
                invoke(action);
                return true;
            }, preferences.getLong("menu.sync.update.delay.ms")
    );

    /**
     * True between menuWillOpen and menuDidClose; refresh callbacks skip redrawing the sync item
     * while the menu is closed.
     */
    private final AtomicBoolean open = new AtomicBoolean(false);

    public static final String GROUP_MENU_IDENTIFIER = "BOOKMARK_GROUP";
    public static final String SEARCH_MENU_IDENTIFIER = "SEARCH_MENU";

    /**
     * Wires the bookmark, history and Bonjour collections to their menus and callbacks, builds the
     * fixed entries from preferences, and registers for collection and mount changes. It also
     * prepares the sync and search items, which are reused on every rebuild.
     */
    public StatusBarBookmarkMenuDelegate(final StatusBarController controller,
                                         final StatusBarSearchController search,
                                         final AbstractHostCollection bookmarks,
                                         final AbstractHostCollection history,
                                         final AbstractHostCollection bonjour,
                                         final UpdateChecker updater) {
        super(bookmarks);
        this.controller = controller;
        this.search = search;
        this.bookmarks = bookmarks;
        // Any load, add, remove or change in the bookmark collection marks this menu for a full
        // rebuild the next time it opens.
        this.bookmarks.addListener(new MenuUpdateCollectionListener(this));
        this.historyMenuDelegate = new StatusBarHistoryMenuDelegate(controller, history,
                new MenuCallbackDelegate(
                        new ConnectMenuCallback(controller, history), new RevealMenuCallback(history))
        );
        this.rendezvousMenuDelegate = new StatusBarBonjourMenuDelegate(controller, bonjour,
                new MenuCallbackDelegate(
                        new ConnectMenuCallback(controller, bonjour), new RevealMenuCallback(bonjour))
        );
        this.sortMenuDelegate = new SortMenuDelegate(this, bookmarks);

        // Each submenu gets its own delegate, so history, Bonjour and sort entries are filled
        // separately from this menu.
        historyMenu.setDelegate(historyMenuDelegate.id());
        rendezvousMenu.setDelegate(rendezvousMenuDelegate.id());
        sortMenu.setDelegate(sortMenuDelegate.id());

        this.callback = new MenuCallbackDelegate(
                new ConnectMenuCallback(controller, bookmarks), new RevealMenuCallback(bookmarks)
        );

        this.handler = new BookmarkMenuHandler(controller, bookmarks, groups);

        this.top = new ArrayList<>();
        this.top.add(new DefaultMenuItemBuilder(
                LocaleFactory.localizedString("Open Connection…", "Main"),
                Foundation.selector("addBookmarkMenuClicked:"), controller.id()
        ));
        // Optional entries depend on preferences read once here; changing those preferences later
        // does not alter the built lists.
        if(preferences.getBoolean("menu.sort.enable")) {
            this.top.add(new DefaultMenuItemBuilder(
                    LocaleFactory.localizedString("Sort By", "Main")
            ).withSubmenu(sortMenu));
        }

        this.bottom = new ArrayList<>();
        if(preferences.getBoolean("menu.history.enable")) {
            this.bottom.add(new DefaultMenuItemBuilder(
                    LocaleFactory.localizedString("History", "Localizable"),
                    Foundation.selector("historyMenuClicked:"), historyMenuDelegate.id()
            ).withImage(icons.iconNamed("clock", 16)).withSubmenu(historyMenu));
        }
        if(preferences.getBoolean("menu.bonjour.enable")) {
            this.bottom.add(new DefaultMenuItemBuilder(LocaleFactory.localizedString("Bonjour", "Main")).withImage(icons.iconNamed("bonjour", 16)).withSubmenu(rendezvousMenu));
        }
        this.bottom.add(DefaultMenuItemBuilder.SEPERATOR);
        // The localized title has the literal product name replaced by the configured application
        // name; the same is done for the quit item below.
        this.bottom.add(new DefaultMenuItemBuilder(StringUtils.replace(
                LocaleFactory.localizedString("About Cyberduck", "Main"),
                "Cyberduck", preferences.getProperty("application.name")),
                Foundation.selector("aboutMenuClicked:"), controller.id()));
        // Built once, unlike the other entries, so the enabled state set here and by the Sparkle
        // update handler stays on the same item. The lambda below returns this instance on every
        // rebuild.
        updaterMenuItem = new DefaultMenuItemBuilder(
                LocaleFactory.localizedString("Check for Update…", "Main"),
                Foundation.selector("updateMenuClicked:"), controller.id()).build();
        updaterMenuItem.setEnabled(updater.hasUpdatePrivileges());
        updater.addHandler(new MenuItemSparkleUpdateHandler(updaterMenuItem));
        this.bottom.add(() -> updaterMenuItem);
        if(preferences.getBoolean("menu.help.enable")) {
            this.bottom.add(new DefaultMenuItemBuilder(
                    LocaleFactory.localizedString("Help", "Main"),
                    Foundation.selector("helpMenuClicked:"), controller.id()));
        }
        if(preferences.getBoolean("menu.quota.enable")) {
            this.bottom.add(new DefaultMenuItemBuilder(
                    LocaleFactory.localizedString("Extend Quota…", "Disk"),
                    Foundation.selector("quotaMenuClicked:"), controller.id()));
        }
        this.bottom.add(new DefaultMenuItemBuilder(
                LocaleFactory.localizedString("Preferences…", "Main"),
                Foundation.selector("preferencesMenuClicked:"), controller.id()));
        this.bottom.add(new DefaultMenuItemBuilder(StringUtils.replace(
                LocaleFactory.localizedString("Quit Cyberduck", "Main"),
                "Cyberduck", preferences.getProperty("application.name")),
                Foundation.selector("quitMenuClicked:"), controller.id()));


        // Mounting or unmounting any filesystem marks the menu for rebuild, so bookmark mount
        // states are redrawn.
        registry.addListener(new MenuUpdateRegistryListener(this));

        // Items in the sync submenu keep the enabled state set in setStatus instead of being
        // re-evaluated by their targets.
        syncSubMenu.setAutoenablesItems(false);
        syncMenu.setSubmenu(syncSubMenu);

        // Without this preference the sync item has no action and only opens its submenu.
        if(preferences.getBoolean("menu.sync.activity.enable")) {
            this.syncMenu.setAction(Foundation.selector("activityMenuClicked:"));
            this.syncMenu.setTarget(controller.id());
        }

        // The search item itself is not selectable; its custom view takes input.
        searchMenu.setEnabled(false);
        searchMenu.setRepresentedObject("SEARCH_MENU");
        searchMenu.setView(search.getSearchView());
    }

    /**
     * Never used here, because menuNeedsUpdate adds items directly; any call throws.
     */
    @Override
    public NSInteger numberOfItemsInMenu(NSMenu menu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean menuUpdateItemAtIndex(NSMenu menu, NSMenuItem item, NSInteger index, boolean cancel) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps a menu row to a bookmark by subtracting the number of top entries. For example, with
     * the two top entries "Open Connection…" and "Sort By", row 5 returns bookmarks.get(3).
     */
    @Override
    public Host itemForIndex(final NSInteger row) {
        final Host bookmark = bookmarks.get(row.intValue() - top.size());
        log.trace("Return {} for row {}", bookmark, row);
        return bookmark;
    }

    /**
     * Runs before each display. The sync status is redrawn every time; the full build only when
     * the menu is not populated, otherwise just the mount state of mounted bookmarks is updated.
     */
    @Override
    public void menuNeedsUpdate(final NSMenu menu) {
        this.setStatus(syncMenu);

        if(!this.isPopulated()) {
            log.debug("Build menu {}", menu);

            // Full rebuild: items are added in this order: sync status, top entries, search or
            // marker, bookmarks, separator, bottom entries.
            menu.removeAllItems();

            // The sync status item and its separator appear only when at least one of the
            // selective or integrated sync modes is enabled.
            if(preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.selective.name())
                    || preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.integrated.name())) {
                menu.addItem(syncMenu);

                menu.addItem(seperator());
            }

            for(MenuItemBuilder builder : top) {
                menu.addItem(builder.build());
            }
            // With no bookmarks there is no search marker, so bookmarkMenuNeedsUpdate is not
            // called and only the top and bottom entries appear.
            if(!bookmarks.isEmpty()) {
                NSMenuItem seperator = seperator();
                menu.addItem(seperator);
                if(preferences.getBoolean("menu.search.enable")) {
                    menu.addItem(searchMenu);
                    searchMenu.setRepresentedObject("SEARCH_MENU");
                }
                else {
                    // When search is disabled the separator carries the marker instead, so
                    // bookmarkMenuNeedsUpdate can still find where bookmarks begin.
                    seperator.setRepresentedObject("SEARCH_MENU");
                }

                bookmarkMenuNeedsUpdate(menu);
            }

            menu.addItem(seperator());

            for(MenuItemBuilder builder : bottom) {
                menu.addItem(builder.build());
            }

            // Marks the menu as built, so the next menuNeedsUpdate only refreshes states until a
            // listener sets the flag again.
            this.setNeedsUpdate(false);
        }
        else {
            // Bookmark items carry their host UUID as represented object, so each mounted
            // filesystem finds its item; -1 means the bookmark is filtered out or inside a group
            // submenu.
            for(Filesystem fs : registry.values()) {
                final NSInteger index = menu.indexOfItemWithRepresentedObject(fs.getHost().getUuid());
                if(index.intValue() != -1) {
                    handler.setState(fs.getHost(), menu.itemAtIndex(index));
                }
            }
        }
    }

    /**
     * Rebuilds only the bookmark section, starting just after the item marked "SEARCH_MENU", so
     * filter() can call it on an open menu. Ungrouped bookmarks and group items are inserted in
     * order after the marker, and grouped bookmarks go into their group's submenu.
     */
    private void bookmarkMenuNeedsUpdate(final NSMenu menu) {
        // The marker is either the search item or the separator tagged in menuNeedsUpdate.
        final int start = menu.indexOfItemWithRepresentedObject("SEARCH_MENU").intValue();
        log.debug("Add bookmarks to menu {} at {}", menu, start);
        // Remove all items with a represented object
        for(int i = menu.numberOfItems().intValue() - 1; i > start; i--) {
            if(menu.itemAtIndex(new NSInteger(i)).representedObject() != null) {
                menu.removeItemAtIndex(new NSInteger(i));
            }
        }
        // Shared across all groups, so group items and ungrouped bookmarks are interleaved in the
        // map's iteration order. For example, with the marker at 4, group "Work" goes to 5 and a
        // following ungrouped bookmark goes to 6.
        int position = start;
        // Populate menu
        final Map<String, List<Host>> groups = bookmarks.groups(this.groups, filter, BookmarkSortingComparators.getComparator());
        for(Map.Entry<String, List<Host>> entry : groups.entrySet()) {
            final List<Host> bookmarks = entry.getValue();
            NSMenu submenu;
            if(StringUtils.isNotBlank(entry.getKey())) {
                NSMenuItem group = NSMenuItem.itemWithTitle(entry.getKey(), null, "");
                group.setRepresentedObject("BOOKMARK_GROUP");

                final NSMutableAttributedString title = NSMutableAttributedString.create(entry.getKey());
                // Icon sizes of 24 or more leave room for a second line with the bookmark count.
                if(preferences.getInteger("bookmark.menu.icon.size") >= 24) {
                    title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s",
                                    MessageFormat.format(LocaleFactory.localizedString("{0} Bookmarks", "Localizable"), bookmarks.size())),
                            HELP_FONT_ATTRIBUTES));
                }
                group.setAttributedTitle(title);
                group.setImage(IconCacheFactory.<NSImage>get().iconNamed("NSFolder", preferences.getInteger("bookmark.menu.icon.size")));
                group.setOffStateImage(null);
                group.setOnStateImage(IconCacheFactory.<NSImage>get().iconNamed("NSStatusAvailable", 12));
                group.setMixedStateImage(IconCacheFactory.<NSImage>get().iconNamed("NSStatusPartiallyAvailable", 12));
                // Group state starts off; each bookmark may raise it through the handler, and the
                // loop stops at the first bookmark that leaves it mixed or on.
                group.setState(NSCell.NSOffState);
                for(Host bookmark : bookmarks) {
                    handler.setState(bookmark, group);
                    if(group.state() == NSCell.NSMixedState || group.state() == NSCell.NSOnState) {
                        break;
                    }
                }
                // Each group submenu starts with connect and disconnect actions that carry the
                // group name, followed by a separator and then the group's bookmarks.
                submenu = NSMenu.menu();
                final NSMenuItem connect = submenu.addItemWithTitle_action_keyEquivalent(LocaleFactory.localizedString("Connect", "Connection"),
                        Foundation.selector("connectMenuClicked:"), "");
                connect.setRepresentedObject(entry.getKey());
                connect.setTarget(handler.id());
                final NSMenuItem disconnect = submenu.addItemWithTitle_action_keyEquivalent(LocaleFactory.localizedString("Disconnect", "Main"),
                        Foundation.selector("disconnectMenuClicked:"), "");
                disconnect.setRepresentedObject(entry.getKey());
                disconnect.setTarget(handler.id());
                submenu.addItem(DefaultMenuItemBuilder.SEPERATOR.build());
                group.setSubmenu(submenu);
                menu.insertItem_atIndex(group, new NSInteger(++position));
            }
            else {
                // Ungrouped bookmarks go straight into the main menu at the running position.
                submenu = menu;
            }
            for(Host bookmark : bookmarks) {
                final String nickname = BookmarkNameProvider.toString(bookmark);
                NSMenuItem item = NSMenuItem.itemWithTitle(nickname, this.getDefaultAction(), "");
                final NSMutableAttributedString title = NSMutableAttributedString.create(nickname);
                // The hostname line needs an icon size of at least 24 and the username line at
                // least 40, so the extra lines fit beside the icon. A blank username still adds an
                // empty line.
                if(preferences.getBoolean("menu.bookmark.hostname.enable")
                        && preferences.getInteger("bookmark.menu.icon.size") >= 24) {
                    title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s", bookmark.getHostname()),
                            HELP_FONT_ATTRIBUTES));
                }
                if(preferences.getBoolean("menu.bookmark.username.enable")
                        && preferences.getInteger("bookmark.menu.icon.size") >= 40) {
                    title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s",
                                            StringUtils.isNotBlank(bookmark.getCredentials().getUsername())
                                                    ? bookmark.getCredentials().getUsername() : ""),
                            HELP_FONT_ATTRIBUTES));
                }
                item.setAttributedTitle(title);
                item.setTitle(nickname);
                log.trace("Add menu item {} with bookmark {}", item, bookmark);
                item.setTarget(this.id());
                // The UUID lets menuNeedsUpdate find this item later and marks it for removal on
                // the next bookmark rebuild.
                item.setRepresentedObject(bookmark.getUuid());
                item.setImage(IconCacheFactory.<NSImage>get().iconNamed(bookmark.getProtocol().icon(), preferences.getInteger("bookmark.menu.icon.size")));
                item.setSubmenu(handler.build(bookmark, item));
                // Only main menu items need an explicit position; inside a group submenu,
                // appending keeps them after the connect, disconnect and separator items.
                if(StringUtils.isBlank(entry.getKey())) {
                    submenu.insertItem_atIndex(item, new NSInteger(++position));
                }
                else {
                    submenu.addItem(item);
                }
            }
        }
    }

    @Override
    public void menuWillOpen(NSMenu menu) {
        this.open.set(true);
    }

    @Override
    public void menuDidClose(NSMenu menu) {
        this.open.set(false);
    }

    private enum InterfaceRefresh {
        status,
        progress,
    }

    @Override
    public void refresh(final SyncQueue.Status status) {
        log.debug("Received sync notification {}", status);
        if(open.get()) {
            final DefaultMainAction action = new DefaultMainAction() {
                @Override
                public void run() {
                    setStatus(syncMenu);
                }
            };
            if(limiter.tryAcquire()) {
                invoke(action);
            }
            else {
                delay.submit(InterfaceRefresh.status, action);
            }
        }
        setNeedsUpdate(true);
    }

    @Override
    public void refresh(final DirectoryIndexer.Status status) {
        log.debug("Received indexer notification {}", status);
        if(open.get()) {
            final DefaultMainAction action = new DefaultMainAction() {
                @Override
                public void run() {
                    setStatus(syncMenu);
                }
            };
            if(limiter.tryAcquire()) {
                invoke(action);
            }
            else {
                delay.submit(InterfaceRefresh.status, action);
            }
        }
        setNeedsUpdate(true);
    }

    @Override
    public void refresh(final TransferProgress progress) {
        log.debug("Received progress notification {}", progress);
        if(open.get()) {
            final DefaultMainAction action = new DefaultMainAction() {
                @Override
                public void run() {
                    progressMenu.setAttributedTitle(NSAttributedString.attributedStringWithAttributes(
                            progress.getProgress(), PROGRESS_FONT_ATTRIBUTES));
                }
            };
            if(limiter.tryAcquire()) {
                invoke(action);
            }
            else {
                delay.submit(InterfaceRefresh.progress, action);
            }
        }
    }

    /**
     * Rebuilds the sync item and its submenu from a single registry status snapshot: icon and
     * second title line, pause or resume, then optional activity, in-progress files and recent
     * file history.
     */
    private void setStatus(final NSMenuItem syncMenu) {
        log.debug("Rebuild menu {}", syncMenu);
        // Remove previous status
        syncMenu.submenu().removeAllItems();

        final FilesystemMountRegistry.Status status = registry.getStatus();

        final NSMutableAttributedString title = NSMutableAttributedString.create(status.title);

        // Set sync status icon and title
        switch(status.sync) {
            // Paused and error share the pause icon and both show "Idle"; only idle and busy get
            // their own icons.
            case idle:
                syncMenu.setImage(icons.iconNamed("overlay-uptodate.tiff", preferences.getInteger("menu.sync.icon.size")));
                title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                        String.format("\n%s", LocaleFactory.localizedString("Idle", "Status")),
                        STATUS_FONT_ATTRIBUTES));
                break;
            case paused:
            case error:
                syncMenu.setImage(icons.iconNamed("overlay-pause.tiff", preferences.getInteger("menu.sync.icon.size")));
                title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                        String.format("\n%s", LocaleFactory.localizedString("Idle", "Status")),
                        STATUS_FONT_ATTRIBUTES));
                break;
            case busy:
                syncMenu.setImage(icons.iconNamed("overlay-syncing.tiff", preferences.getInteger("menu.sync.icon.size")));
                // While busy, queue counts and formatted byte size take priority; indexer file
                // counts are shown only when the queue is idle, and with both idle the title has
                // no second line.
                if(!SyncQueue.Stats.IDLE.equals(status.queue)) {
                    title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                            String.format("\n%s, %s", MessageFormat.format(LocaleFactory.localizedString("{0} Items", "Localizable"), status.queue.files),
                                    SizeFormatterFactory.get().format(status.queue.bytes.get())),
                            STATUS_FONT_ATTRIBUTES));
                }
                else if(!DirectoryIndexer.Stats.IDLE.equals(status.indexer)) {
                    title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s",
                                    MessageFormat.format(LocaleFactory.localizedString("{0} Items", "Localizable"), status.indexer.files)),
                            STATUS_FONT_ATTRIBUTES));
                }
                break;
        }
        syncMenu.setAttributedTitle(title);
        // Add pause/resume sync item
        switch(status.sync) {
            case idle:
            case busy:
                NSMenuItem pauseAction = syncMenu.submenu().addItemWithTitle_action_keyEquivalent(LocaleFactory.localizedString("Pause Sync", "Disk"),
                        Foundation.selector("pauseSyncClicked:"), "");
                pauseAction.setTarget(controller.id());
                break;
            case paused:
            case error:
                NSMenuItem resumeAction = syncMenu.submenu().addItemWithTitle_action_keyEquivalent(LocaleFactory.localizedString("Resume Sync", "Disk"),
                        Foundation.selector("resumeSyncClicked:"), "");
                resumeAction.setTarget(controller.id());
                break;
        }
        if(preferences.getBoolean("menu.sync.queue.enable")) {
            if(preferences.getBoolean("menu.sync.activity.enable")) {
                final NSMenuItem activityItem = syncMenu.submenu().addItemWithTitle_action_keyEquivalent(LocaleFactory.localizedString("Activity", "Main"),
                        Foundation.selector("activityMenuClicked:"), "");
                activityItem.setTarget(controller.id());
            }
            syncMenu.submenu().addItem(seperator());
            // The progress item is reused, so while busy it keeps whatever text the last progress
            // refresh set; other states reset it to "Idle".
            progressMenu.setEnabled(false);
            syncMenu.submenu().addItem(progressMenu);
            switch(status.sync) {
                case busy:
                    break;
                default:
                    progressMenu.setAttributedTitle(NSAttributedString.attributedStringWithAttributes(
                            LocaleFactory.localizedString("Idle", "Status"), PROGRESS_FONT_ATTRIBUTES));
                    break;
            }
            for(Map.Entry<Host, List<FileHistory.Item>> entry : status.inprogress.entrySet()) {
                for(final FileHistory.Item item : entry.getValue()) {
                    NSMenuItem menuItem = NSMenuItem.itemWithTitle(item.remote.getName(),
                            Foundation.selector("revealRecentMenuItemClicked:"), "");
                    // Only in-progress writes can be revealed, using the local absolute path as
                    // represented object; other operations are listed disabled with no target or
                    // path.
                    final boolean exists = item.operation == Operation.write;
                    menuItem.setEnabled(exists);
                    menuItem.setTarget(exists ? controller.id() : null);
                    menuItem.setRepresentedObject(exists ? item.local.getAbsolute() : null);
                    menuItem.setImage(icons.fileIcon(item.remote, 16));
                    syncMenu.submenu().addItem(menuItem);
                }
            }
        }
        if(preferences.getBoolean("menu.sync.history.enable")) {
            syncMenu.submenu().addItem(seperator());
            final NSMenuItem titleHistory = NSMenuItem.itemWithTitle(LocaleFactory.localizedString("Recent Files", "Disk"), null, "");
            titleHistory.setEnabled(false);
            syncMenu.submenu().addItem(titleHistory);
            for(Map.Entry<Host, List<FileHistory.Item>> entry : status.history.entrySet()) {
                for(FileHistory.Item item : entry.getValue()) {
                    // The title lines are file name, opening application if one was found,
                    // medium-format timestamp, and origin.
                    final NSMutableAttributedString itemTitle = NSMutableAttributedString.create(String.format("%s\n", item.remote.getName()));
                    if(item.application != Application.notfound) {
                        itemTitle.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                                String.format("%s\n", ApplicationFinderFactory.get().getDescription(item.application.getIdentifier()).getName()),
                                HELP_FONT_ATTRIBUTES));
                    }
                    itemTitle.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                            String.format("%s\n", UserDateFormatterFactory.get().getMediumFormat(item.timestamp)),
                            HELP_FONT_ATTRIBUTES));
                    final String origin;
                    // Local changes are attributed to the user, and any other origin to the
                    // bookmark's hostname; delete and every other operation choose the wording.
                    switch(item.origin) {
                        case local:
                            switch(item.operation) {
                                case delete:
                                    origin = LocaleFactory.localizedString("Deleted by You", "Disk");
                                    break;
                                default:
                                    origin = LocaleFactory.localizedString("Updated by You", "Disk");
                                    break;
                            }
                            break;
                        default:
                            switch(item.operation) {
                                case delete:
                                    origin = MessageFormat.format(LocaleFactory.localizedString("Deleted on {0}", "Disk"), entry.getKey().getHostname());
                                    break;
                                default:
                                    origin = MessageFormat.format(LocaleFactory.localizedString("Updated on {0}", "Disk"), entry.getKey().getHostname());
                                    break;
                            }
                            break;
                    }
                    itemTitle.appendAttributedString(NSAttributedString.attributedStringWithAttributes(
                            origin,
                            HELP_FONT_ATTRIBUTES));

                    NSMenuItem menuItem = syncMenu.submenu().addItemWithTitle_action_keyEquivalent(item.remote.getName(),
                            Foundation.selector("revealRecentMenuItemClicked:"), "");
                    menuItem.setAttributedTitle(itemTitle);
                    // Deleted files cannot be revealed, so they get no target or path.
                    final boolean enabled = item.operation != Operation.delete;
                    menuItem.setEnabled(enabled);
                    menuItem.setTarget(enabled ? controller.id() : null);
                    menuItem.setRepresentedObject(enabled ? item.local.getAbsolute() : null);
                    menuItem.setImage(icons.fileIcon(item.remote, 32));
                    switch(item.operation) {
                        case delete:
                            menuItem.setEnabled(false);
                            break;
                    }
                    // A recorded failure sets the on state, which shows the caution image set as
                    // on-state image below; without a failure the item stays off and shows no
                    // mark.
                    if(null != item.failure) {
                        menuItem.setState(NSCell.NSOnState);
                    }
                    final NSImage errorImage = icons.iconNamed("NSCaution", 16);
                    // Turned off as a template so the caution icon keeps its colours instead of
                    // being tinted like menu glyphs.
                    errorImage.setTemplate(false);
                    menuItem.setOnStateImage(errorImage);
                }
            }
            syncMenu.submenu().addItem(seperator());
            final NSMenuItem clearMenuItem = NSMenuItem.itemWithTitle(LocaleFactory.localizedString("Clear Menu"),
                    Foundation.selector("clearMenuItemClicked:"), "");
            // Clear is enabled only if at least one host has a non-empty history list.
            clearMenuItem.setEnabled(status.history.entrySet().stream().anyMatch(e -> !e.getValue().isEmpty()));
            clearMenuItem.setTarget(controller.id());
            syncMenu.submenu().addItem(clearMenuItem);
        }
    }

    @Override
    public Selector getDefaultAction() {
        return Foundation.selector("menuItemClicked:");
    }

    @Override
    public void menuItemClicked(final NSMenuItem sender) {
        log.debug("Menu item clicked {}", sender);
        this.callback.selected(sender);
    }

    /**
     * Combines the given filter with the protocol filter and rebuilds only the bookmark section of
     * the given menu. It needs a menu that already has the search marker.
     */
    public void filter(final NSMenu menu, final HostFilter filter) {
        this.filter = new DelegatingHostFilter(HostFilter.BYPROTOCOL, filter);
        this.bookmarkMenuNeedsUpdate(menu);
    }

    /**
     * Turns every collection event into a rebuild flag; the actual rebuild happens in
     * menuNeedsUpdate.
     */
    private static final class MenuUpdateCollectionListener implements CollectionListener<Host> {
        final AbstractMenuDelegate menu;

        public MenuUpdateCollectionListener(final AbstractMenuDelegate menu) {
            this.menu = menu;
        }

        @Override
        public void collectionLoaded() {
            menu.setNeedsUpdate(true);
        }

        @Override
        public void collectionItemAdded(final Host h) {
            menu.setNeedsUpdate(true);
        }

        @Override
        public void collectionItemRemoved(final Host h) {
            menu.setNeedsUpdate(true);
        }

        @Override
        public void collectionItemChanged(final Host h) {
            menu.setNeedsUpdate(true);
        }
    }

    /**
     * Describes a fixed entry and creates a new menu item from it on every menu build.
     */
    private static class DefaultMenuItemBuilder implements MenuItemBuilder {
        public final String title;
        public final ID target;
        public final Selector selector;
        public boolean enabled = true;
        public NSMenu submenu;
        public NSImage image;

        public DefaultMenuItemBuilder(final String title) {
            this(title, null, null);
        }

        public DefaultMenuItemBuilder(final String title, final Selector selector, final ID target) {
            this.title = title;
            this.selector = selector;
            this.target = target;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public DefaultMenuItemBuilder withSubmenu(final NSMenu submenu) {
            this.submenu = submenu;
            return this;
        }

        public DefaultMenuItemBuilder withImage(final NSImage image) {
            this.image = image;
            return this;
        }

        /**
         * Shared instance; build is overridden to return a new separator item each time.
         */
        final static DefaultMenuItemBuilder SEPERATOR = new DefaultMenuItemBuilder(null) {
            @Override
            public NSMenuItem build() {
                return NSMenuItem.separatorItem();
            }
        };

        /**
         * A new item is created on every call; any submenu attached here is the same NSMenu
         * instance each time.
         */
        @Override
        public NSMenuItem build() {
            NSMenuItem item = NSMenuItem.itemWithTitle(title, selector, "");
            item.setEnabled(enabled);
            item.setTarget(target);
            item.setImage(image);
            if(submenu != null) {
                // Detaches the reused submenu from the item built on the previous rebuild before
                // attaching it to the new item.
                submenu.setSupermenu(null);
            }
            item.setSubmenu(submenu);
            log.trace("Add menu item {}", item);
            return item;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Menu{");
            sb.append("title='").append(title).append('\'');
            sb.append(", target=").append(target);
            sb.append(", selector=").append(selector);
            sb.append(", enabled=").append(enabled);
            sb.append(", submenu=").append(submenu);
            sb.append(", image=").append(image);
            sb.append('}');
            return sb.toString();
        }
    }

    private interface MenuItemBuilder {
        NSMenuItem build();
    }

    /**
     * Mark menu for update when mounting / unmounting
     */
    private static final class MenuUpdateRegistryListener implements FilesystemMountRegistry.Listener {
        /**
         * Mount changes alter bookmark and group states, so both events only set the rebuild flag.
         */
        final AbstractMenuDelegate menu;

        public MenuUpdateRegistryListener(final AbstractMenuDelegate menu) {
            this.menu = menu;
        }

        @Override
        public void mounted(final Filesystem fs) {
            menu.setNeedsUpdate(true);
        }

        @Override
        public void unmounted(final Filesystem fs) {
            menu.setNeedsUpdate(true);
        }
    }

}
