/*
 * Creates the HostGroups implementation named by the factory.hostgroups.class setting, building a
 * new factory on each get. LabelHostGroups hands off to LABELS. PropertyHostGroups builds groups
 * from the host's own property values for the keys listed in factory.hostgroups.properties.keys.
 */
package ch.iterate.mountainduck.bookmarks;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostGroups;
import ch.cyberduck.core.preferences.HostPreferencesFactory;

import java.util.HashSet;
import java.util.Set;

public class HostGroupsFactory extends Factory<HostGroups> {

    public HostGroupsFactory() {
        super("factory.hostgroups.class");
    }

    public static HostGroups get() {
        return new HostGroupsFactory().create();
    }

    public static class LabelHostGroups implements HostGroups {
        @Override
        public Set<String> groups(final Host host) {
            return LABELS.groups(host);
        }
    }

    public static class PropertyHostGroups implements HostGroups {
        @Override
        public Set<String> groups(final Host host) {
            final Set<String> groups = new HashSet<>();
            // Keys with no value are skipped and equal values merge into one group: keys region
            // and team, both with value eu, give the single group eu.
            for(String key : HostPreferencesFactory.get(host).getList("factory.hostgroups.properties.keys")) {
                final String value = host.getProperty(key);
                if(null != value) {
                    groups.add(value);
                }
            }
            return groups;
        }
    }
}
