/*
 * Support directory finder that combines two application group finders. The first uses the group
 * formed from the fixed prefix and the "application.container.name" preference; for example, a
 * container name X gives "G69SCX94XU.X". The second uses the default group. How the two are
 * combined is decided by the migrating base class.
 */
package ch.iterate.mountainduck.preferences;

import ch.cyberduck.core.preferences.MigratingSupportDirectoryFinder;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.SecurityApplicationGroupSupportDirectoryFinder;

public class G69SCX94XUMigratingApplicationGroupSupportDirectoryFinder extends MigratingSupportDirectoryFinder {
    public G69SCX94XUMigratingApplicationGroupSupportDirectoryFinder() {
        super(new SecurityApplicationGroupSupportDirectoryFinder(
                        String.format("G69SCX94XU.%s", PreferencesFactory.get().getProperty("application.container.name"))),
                new SecurityApplicationGroupSupportDirectoryFinder()
        );
    }
}
