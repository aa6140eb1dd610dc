/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sparkle;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.updater.UpdateChecker;

import java.text.MessageFormat;

/**
 * Shows a found update in the title of the update menu item
 */
public class MenuItemSparkleUpdateHandler implements UpdateChecker.Handler {

    private final NSMenuItem item;

    public MenuItemSparkleUpdateHandler(final NSMenuItem item) {
        this.item = item;
    }

    @Override
    public boolean handle(final UpdateChecker.Update update) {
        item.setTitle(MessageFormat.format(LocaleFactory.localizedString("Update {0} Available…", "Main"), update.getVersion()));
        return false;
    }

    @Override
    public void quit() {
        //
    }
}
