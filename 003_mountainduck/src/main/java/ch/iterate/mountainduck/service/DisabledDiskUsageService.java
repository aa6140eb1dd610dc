/*
 * Returns a fixed Quota.Space of 0 and Long.MAX_VALUE for any volume, without inspecting the
 * volume.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.features.Quota;

public class DisabledDiskUsageService implements DiskUsageService {
    @Override
    public Quota.Space find(final Local volume) {
        return new Quota.Space(0L, Long.MAX_VALUE);
    }
}
