/*
 * Builds the submenu shown for one bookmark in the status bar menu and handles each of its
 * actions: connect, disconnect, reveal, web URL, terminal, edit and delete. Every item it creates
 * stores the bookmark UUID as its represented object and targets this handler, so the handler
 * receives both the clicks and the validation calls. Each handler method looks the bookmark up
 * again in the collection. The mount registry is the shared state: a host with a registered
 * filesystem counts as mounted, and a host without one counts as unmounted. Whether an item is
 * enabled, and which state icon the parent item shows, both depend on that registry.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AlertCallbackFactory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostGroups;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.TerminalService;
import ch.cyberduck.core.TerminalServiceFactory;
import ch.cyberduck.core.WebUrlProvider;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Home;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.resources.IconCacheFactory;
import ch.cyberduck.core.sparkle.Sandbox;
import ch.cyberduck.core.threading.AbstractBackgroundAction;
import ch.iterate.mountainduck.application.StatusBarBookmarkController;
import ch.iterate.mountainduck.application.StatusBarController;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;

/**
 * Because the built items target this object, Cocoa calls validateMenuItem here before showing
 * each of them and disables any item for which it returns false.
 */
public class BookmarkMenuHandler extends ProxyController implements NSMenu.Validation {
    private static final Logger log = LogManager.getLogger(BookmarkMenuHandler.class.getName());

    private final StatusBarController controller;
    private final AbstractHostCollection bookmarks;
    private final Preferences preferences = PreferencesFactory.get();
    /**
     * Maps a host to its mounted filesystem; a null result means the host is not mounted.
     */
    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
    /**
     * Used when the represented object is not a bookmark UUID, to find the hosts that belong to a
     * group of that name.
     */
    private final HostGroups groups;

    public BookmarkMenuHandler(final StatusBarController controller, final AbstractHostCollection bookmarks, final HostGroups groups) {
        this.controller = controller;
        this.bookmarks = bookmarks;
        this.groups = groups;
    }

    @Override
    public boolean validateMenuItem(NSMenuItem sender) {
        if(sender.action().equals(Foundation.selector("connectMenuClicked:"))) {
            // Connect stays enabled while at least one represented host is unmounted; for example,
            // a group of three hosts with two mounted still allows connecting the third.
            return !this.getRepresentedBookmarks(sender, h -> null == registry.get(h)).isEmpty();
        }
        if(sender.action().equals(Foundation.selector("disconnectMenuClicked:"))) {
            // Disconnect stays enabled while at least one represented host is mounted.
            return !this.getRepresentedBookmarks(sender, h -> null != registry.get(h)).isEmpty();
        }
        if(sender.action().equals(Foundation.selector("revealMenuClicked:"))) {
            final Host bookmark = bookmarks.lookup(sender.representedObject());
            final Filesystem fs = registry.get(bookmark);
            // Reveal needs a registered filesystem whose status is not closed; busy and idle
            // mounts both qualify.
            if(null != fs) {
                return fs.getMountStatus() != Filesystem.State.closed;
            }
            return false;
        }
        if(sender.action().equals(Foundation.selector("weburlMenuClicked:"))) {
            final Host bookmark = bookmarks.lookup(sender.representedObject());
            // Enabled only when the bookmark's protocol provides a WebUrlProvider feature.
            return null != bookmark.getProtocol().getFeature(WebUrlProvider.class);
        }
        if(sender.action().equals(Foundation.selector("terminalMenuClicked:"))) {
            final Host bookmark = bookmarks.lookup(sender.representedObject());
            // Terminal is offered only for SFTP bookmarks.
            return bookmark.getProtocol().getType() == Protocol.Type.sftp;
        }
        if(sender.action().equals(Foundation.selector("editMenuClicked:"))) {
            return bookmarks.allowsEdit();
        }
        if(sender.action().equals(Foundation.selector("removeMenuClicked:"))) {
            final Host bookmark = bookmarks.lookup(sender.representedObject());
            // With this preference off, a mounted bookmark cannot be deleted; otherwise the
            // collection's own delete permission decides.
            if(!preferences.getBoolean("menu.bookmark.connected.delete.enable")) {
                final Filesystem fs = registry.get(bookmark);
                if(null != fs) {
                    return false;
                }
            }
            return bookmarks.allowsDelete();
        }
        if(sender.action().equals(Foundation.selector("menuItemClicked:"))) {
            final Host bookmark = bookmarks.lookup(sender.representedObject());
            // An item whose UUID no longer resolves to a bookmark is disabled and logged rather
            // than left clickable.
            if(null == bookmark) {
                log.warn("Failure finding bookmark with UUID {} in collection {}", sender.representedObject(), bookmarks);
                return false;
            }
        }
        // Any action not matched above is enabled.
        return true;
    }

    public void revealMenuClicked(final NSMenuItem sender) {
        // A new RevealMenuCallback is created on every click; it carries no state beyond the
        // collection.
        new RevealMenuCallback(bookmarks).selected(sender);
    }

    public void weburlMenuClicked(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        // The URL is built and the browser is launched inside a background action run through the
        // controller, not directly in the menu callback.
        controller.background(new AbstractBackgroundAction<Void>() {
            @Override
            public Void run() {
                final WebUrlProvider provider = bookmark.getProtocol().getFeature(WebUrlProvider.class);
                BrowserLauncherFactory.get().open(provider.toUrl(bookmark).getUrl());
                return null;
            }
        });
    }

    public void terminalMenuClicked(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        final Filesystem fs = registry.get(bookmark);
        Path workdir;
        try {
            // If the host is not mounted there is no session to ask, so the bookmark's default
            // path is used; an empty default path falls back to the root "/".
            if(null == fs) {
                if(StringUtils.isEmpty(bookmark.getDefaultPath())) {
                    workdir = new Path(String.valueOf('/'), EnumSet.of(AbstractPath.Type.directory));
                }
                else {
                    workdir = new Path(bookmark.getDefaultPath(), EnumSet.of(AbstractPath.Type.directory));
                }
            }
            else {
                // If the host is mounted, the filesystem's Home feature resolves the working
                // directory, and this lookup can throw.
                workdir = fs.getFeature(Home.class).find();
            }
            final TerminalService terminal = TerminalServiceFactory.get();
            terminal.open(bookmark, workdir);
        }
        catch(BackgroundException e) {
            // A BackgroundException from resolving the home directory is reported to the user
            // through an alert tied to the controller.
            AlertCallbackFactory.get(controller).alert(bookmark, e);
        }
    }

    /**
     * Returns every represented host, using a filter that accepts all of them.
     */
    private List<Host> getRepresentedBookmarks(final NSMenuItem sender) {
        return BookmarkMenuHandler.this.getRepresentedBookmarks(sender, h -> true);
    }

    /**
     * If the represented object is a bookmark UUID, the result is that single bookmark, or an
     * empty list when the filter rejects it. Otherwise the object is treated as a group name, and
     * the method collects every filtered host whose group list contains that name. The group map's
     * keys are ignored and its lists are flattened.
     */
    private List<Host> getRepresentedBookmarks(final NSMenuItem sender, final Predicate<Host> filter) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        if(null == bookmark) {
            final List<Host> selected = new ArrayList<Host>();
            final Map<String, List<Host>> group = bookmarks.groups(host -> groups.groups(host).contains(sender.representedObject()));
            for(Map.Entry<String, List<Host>> entry : group.entrySet()) {
                for(Host h : entry.getValue()) {
                    if(filter.test(h)) {
                        selected.add(h);
                    }
                }
            }
            return selected;
        }
        if(filter.test(bookmark)) {
            return Collections.singletonList(bookmark);
        }
        return Collections.emptyList();
    }

    public void connectMenuClicked(final NSMenuItem sender) {
        // Only hosts that are not yet mounted are connected, which matches the check in
        // validateMenuItem.
        for(Host h: this.getRepresentedBookmarks(sender, h -> null == registry.get(h))) {
            controller.connect(h);
        }
    }

    public void disconnectMenuClicked(final NSMenuItem sender) {
        // Only mounted hosts are disconnected.
        for(Host h: this.getRepresentedBookmarks(sender, h -> null != registry.get(h))) {
            controller.disconnect(h);
        }
    }

    public void editMenuClicked(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        // Opens the bookmark editor as a sheet on the controller; the runner handles what happens
        // when the sheet closes.
        final SheetController c = StatusBarBookmarkController.Factory.create(controller, bookmarks, bookmark);
        controller.alert(c,
                new StatusBarBookmarkController.BookmarkWindowAlertRunner(controller, c));
    }

    public void removeMenuClicked(final NSMenuItem sender) {
        final Host bookmark = bookmarks.lookup(sender.representedObject());
        // Deletion, including any confirmation, is delegated to the controller.
        controller.delete(bookmarks, bookmark);
    }

    /**
     * Returns a new submenu for the bookmark and configures the parent item's state images and
     * current state. Connect, disconnect and reveal are always added. The other items depend on
     * preferences, the protocol, the sandbox and the collection's permissions.
     */
    public NSMenu build(final Host bookmark, final NSMenuItem item) {
        final NSMenu submenu = NSMenu.menu();

        NSMenuItem connect = submenu.addItemWithTitle_action_keyEquivalent(
                LocaleFactory.localizedString("Connect", "Connection"), Foundation.selector("connectMenuClicked:"), "");
        connect.setRepresentedObject(bookmark.getUuid());
        connect.setTarget(this.id());

        NSMenuItem disconnect = submenu.addItemWithTitle_action_keyEquivalent(
                LocaleFactory.localizedString("Disconnect", "Main"), Foundation.selector("disconnectMenuClicked:"), "");
        disconnect.setRepresentedObject(bookmark.getUuid());
        disconnect.setTarget(this.id());

        NSMenuItem reveal = submenu.addItemWithTitle_action_keyEquivalent(
                LocaleFactory.localizedString("Show in Finder", "Localizable"), Foundation.selector("revealMenuClicked:"), "");
        reveal.setRepresentedObject(bookmark.getUuid());
        reveal.setTarget(this.id());

        if(preferences.getBoolean("menu.bookmark.weburl.enable")) {
            NSMenuItem weburl = submenu.addItemWithTitle_action_keyEquivalent(
                    LocaleFactory.localizedString("Open in Web Browser", "Localizable"), Foundation.selector("weburlMenuClicked:"), "");
            weburl.setRepresentedObject(bookmark.getUuid());
            weburl.setTarget(this.id());
        }

        // The terminal item is hidden for non-SFTP bookmarks and whenever the application runs
        // sandboxed.
        if(bookmark.getProtocol().getType() == Protocol.Type.sftp && !Sandbox.get().isSandboxed()) {
            NSMenuItem terminal = submenu.addItemWithTitle_action_keyEquivalent(
                LocaleFactory.localizedString("Open in Terminal", "Main"), Foundation.selector("terminalMenuClicked:"), "");
            terminal.setRepresentedObject(bookmark.getUuid());
            terminal.setTarget(this.id());
        }

        // The edit item needs both the collection's edit permission and the preference to be on.
        if(bookmarks.allowsEdit()) {
            if(preferences.getBoolean("menu.bookmark.edit.enable")) {
                NSMenuItem edit = submenu.addItemWithTitle_action_keyEquivalent(
                    LocaleFactory.localizedString("Edit Bookmark", "Main"), Foundation.selector("editMenuClicked:"), "");
                edit.setRepresentedObject(bookmark.getUuid());
                edit.setTarget(this.id());
            }
        }

        if(bookmarks.allowsDelete()) {
            if(preferences.getBoolean("menu.bookmark.delete.enable")) {
                // The separator keeps the destructive delete item apart from the other actions.
                submenu.addItem(NSMenuItem.separatorItem());

                NSMenuItem delete = submenu.addItemWithTitle_action_keyEquivalent(
                    LocaleFactory.localizedString("Delete Bookmark", "Main"), Foundation.selector("removeMenuClicked:"), "");
                delete.setRepresentedObject(bookmark.getUuid());
                delete.setTarget(this.id());
            }
        }

        // The parent item shows no icon when unmounted, an available icon when idle and a
        // partially-available icon when closed or busy. It is reset to off first, so an unmounted
        // host never keeps a state left over from earlier.
        item.setOffStateImage(null);
        item.setOnStateImage(IconCacheFactory.<NSImage>get().iconNamed("NSStatusAvailable", 12));
        item.setMixedStateImage(IconCacheFactory.<NSImage>get().iconNamed("NSStatusPartiallyAvailable", 12));
        item.setState(NSCell.NSOffState);

        this.setState(bookmark, item);

        return submenu;
    }

    /**
     * Leaves the state untouched when the host has no registered filesystem. Closed and busy
     * mounts map to mixed, and an idle mount maps to on.
     */
    protected void setState(final Host bookmark, final NSMenuItem item) {
        final Filesystem fs = registry.get(bookmark);
        if(null != fs) {
            switch(fs.getMountStatus()) {
                case closed:
                case busy:
                    item.setState(NSCell.NSMixedState);
                    break;
                case idle:
                    log.debug("Set idle state for {}", bookmark);
                    item.setState(NSCell.NSOnState);
                    break;
            }
        }
    }
}
