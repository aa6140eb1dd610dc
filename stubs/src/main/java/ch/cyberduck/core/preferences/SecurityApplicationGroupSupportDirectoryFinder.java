/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

/**
 * Support folder in the shared container of an application group: the folder of setting application.support.path,
 * else ~/Library/Group Containers/&lt;group&gt;/Library/Application Support/&lt;application.name&gt;. The folder is
 * created when missing.
 */
public class SecurityApplicationGroupSupportDirectoryFinder implements SupportDirectoryFinder {

    private final String group;

    /**
     * Group named by setting application.container.name
     */
    public SecurityApplicationGroupSupportDirectoryFinder() {
        this(PreferencesFactory.get().getProperty("application.container.name"));
    }

    public SecurityApplicationGroupSupportDirectoryFinder(final String group) {
        this.group = group;
    }

    @Override
    public Local find() {
        final Local configured = SupportDirectories.configured();
        if(null != configured) {
            return SupportDirectories.mkdir(configured);
        }
        if(null == group) {
            return new ApplicationSupportDirectoryFinder().find();
        }
        final Local container = LocalFactory.get(LocalFactory.get(System.getProperty("user.home"), "Library/Group Containers"), group);
        return SupportDirectories.mkdir(LocalFactory.get(LocalFactory.get(container, "Library/Application Support"),
                SupportDirectories.name()));
    }
}
