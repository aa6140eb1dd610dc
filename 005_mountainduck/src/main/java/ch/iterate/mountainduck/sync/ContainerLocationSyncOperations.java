/*
 * Before a directory that the pool's PathContainerService identifies as a container is created,
 * asks the user to pick a region offered by the Location feature. The choice is stored on the
 * directory's attributes so the proxied mkdir receives it. Other directories, and containers for
 * which no location is offered, pass straight through.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LocationCallback;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathContainerService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Location;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;

public class ContainerLocationSyncOperations extends ProxySyncOperations {

    private final Controller controller;
    private final FilesystemSessionPool pool;

    public ContainerLocationSyncOperations(final Controller controller,
                                           final SyncOperations proxy, final FilesystemSessionPool pool) {
        super(proxy);
        this.controller = controller;
        this.pool = pool;
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        if(pool.getFeature(PathContainerService.class).isContainer(directory)) {
            // Prompt for region if directory is bucket
            final Location feature = pool.getFeature(Location.class);
            // The prompt appears only when the session provides a Location feature with at least
            // one location for this directory.
            if(feature != null && !feature.getLocations(directory).isEmpty()) {
                final LocationCallback prompt = LoginCallbackFactory.get(controller);
                final Location.Name region = prompt.select(pool.getHost(),
                        LocaleFactory.localizedString("Choose Region", "Folder"),
                        LocaleFactory.localizedString("Select the region for the new folder", "Folder"),
                        feature.getLocations(directory), feature.getDefault(directory));
                // If no region is chosen, the region attribute stays unset and mkdir still
                // proceeds.
                if(region != null) {
                    directory.attributes().setRegion(region.getIdentifier());
                }
            }
        }
        super.mkdir(local, directory);
    }
}
