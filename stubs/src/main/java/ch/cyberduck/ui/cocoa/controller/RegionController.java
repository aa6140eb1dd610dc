/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for a region, the default one chosen first. Choose (the default button) hands the chosen
 * region to the callback; Cancel is the third button (CANCEL_OPTION).
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.features.Location;

import java.util.Set;
import java.util.function.Consumer;

import org.rococoa.Rococoa;

public class RegionController extends AlertController {
    private final Set<Location.Name> regions;
    private final Location.Name defaultRegion;
    private final Consumer<Location.Name> callback;

    private final NSPopUpButton regionPopup = Rococoa.create(NSPopUpButton.class);

    public RegionController(final Set<Location.Name> regions, final Location.Name defaultRegion, final Consumer<Location.Name> callback) {
        this.regions = regions;
        this.defaultRegion = defaultRegion;
        this.callback = callback;
        for(Location.Name region : regions) {
            regionPopup.addItemWithTitle(region.toString());
            regionPopup.lastItem().setRepresentedObject(region.getIdentifier());
        }
        if(null != defaultRegion) {
            regionPopup.selectItemAtIndex(regionPopup.indexOfItemWithRepresentedObject(defaultRegion.getIdentifier()));
        }
    }

    @Override
    public NSAlert loadAlert() {
        final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Choose Region", "Folder"), null,
                LocaleFactory.localizedString("Choose", "Folder"), null, LocaleFactory.localizedString("Cancel", "Alert"));
        alert.window().contentView().addSubview(regionPopup);
        return alert;
    }

    @Override
    public void callback(final int returncode) {
        if(SheetCallback.DEFAULT_OPTION == returncode) {
            final NSMenuItem selected = regionPopup.selectedItem();
            if(null == selected) {
                callback.accept(defaultRegion);
                return;
            }
            for(Location.Name region : regions) {
                if(region.getIdentifier().equals(selected.representedObject())) {
                    callback.accept(region);
                    return;
                }
            }
        }
    }
}
