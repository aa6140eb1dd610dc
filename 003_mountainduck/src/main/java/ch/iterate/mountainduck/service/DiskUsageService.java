/*
 * Contract for looking up the space figures of a local volume; the lookup may fail with a local
 * access denied error.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.Quota;

public interface DiskUsageService {

    Quota.Space find(Local volume) throws LocalAccessDeniedException;
}
