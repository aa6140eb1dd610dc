/*
 * Offers "Open in Terminal" for selections on hosts whose protocol type is sftp and, when it is
 * chosen, opens the terminal service at the selected folder. build returns the item bound directly
 * when the selection spans exactly one filesystem, a submenu per sftp filesystem otherwise, and no
 * item at all if none is sftp. selected acts on the first entry only.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.TerminalService;
import ch.cyberduck.core.TerminalServiceFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TerminalMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(TerminalMenuItemBuilder.class.getName());

    private final TerminalService terminalService;

    /**
     * Uses the service from TerminalServiceFactory; the other constructor lets a caller supply its
     * own.
     */
    public TerminalMenuItemBuilder() {
        this(TerminalServiceFactory.get());
    }

    public TerminalMenuItemBuilder(final TerminalService terminal) {
        this.terminalService = terminal;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem item = new ContextMenuItem(LocaleFactory.localizedString("Open in Terminal", "Main"));
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            final Filesystem fs = entry.getKey();
            // Any other protocol type matches no case and contributes nothing.
            switch(fs.getHost().getProtocol().getType()) {
                case sftp:
                    // Counts every filesystem in the map, not only sftp ones, so the direct item
                    // is used only when the whole selection is on one filesystem.
                    if(filesystems.size() == 1) {
                        return Collections.singletonList(super.attach(entry, item));
                    }
                    final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
                    final String icon = fs.getHost().getProtocol().icon();
                    if(StringUtils.isNotBlank(icon)) {
                        filesystemMenuItem.setIconPath(icon);
                    }
                    item.addContextMenuItem(super.attach(entry, filesystemMenuItem));
            }
        }
        if(item.getContextMenuItems().isEmpty()) {
            // Unlike the share builders, no disabled placeholder is returned; the entry is left
            // out of the menu.
            return Collections.emptyList();
        }
        log.debug("Add menu {}", item);
        return Collections.singletonList(item);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> selected) {
        for(FilesystemEntry file : selected) {
            log.debug("Selected {}", file);
            try {
                // A directory opens the terminal in itself, a file in its parent folder.
                if(file.remote.isDirectory()) {
                    terminalService.open(fs.getHost(), file.remote);
                }
                else {
                    terminalService.open(fs.getHost(), file.remote.getParent());
                }
            }
            catch(BackgroundException e) {
                // Ignore
                log.warn("Failure {} opening Terminal for file {}", e, file);
            }
            break;
        }
    }
}
