/*
 * Asks the user to pick a region through a modal region dialog shown by the proxy controller; the
 * dialog's callback stores the choice, which is read after the alert returns.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.Location;
import ch.cyberduck.ui.cocoa.controller.RegionController;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class PromptRegionService implements RegionService {

    private final ProxyController controller;

    public PromptRegionService(ProxyController controller) {
        this.controller = controller;
    }

    @Override
    public Location.Name select(Set<Location.Name> regions, Location.Name defaultRegion) throws ConnectionCanceledException {
        final AtomicReference<Location.Name> selected = new AtomicReference<>();
        // This local shadows the field, so the alert below must use this.controller to reach the
        // proxy.
        final RegionController controller = new RegionController(regions, defaultRegion, selected::set);
        // Prompt for region
        if(this.controller.alert(controller) == -1) {
            // An alert result of -1 means the prompt was dismissed, so the connection is
            // cancelled.
            throw new ConnectionCanceledException();
        }
        return selected.get();
    }
}
