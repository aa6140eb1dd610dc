/*
 * Reports the capacity of the volume holding a local file. It asks Foundation for two resource
 * values of the file's URL: total capacity and capacity available for important usage. It turns
 * these into a used and available space pair. A missing dictionary or a missing number is raised
 * as LocalAccessDeniedException, not returned as a zero quota.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNumber;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.Quota;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ObjCObjectByReference;
import org.rococoa.Rococoa;

/**
 * Reads the capacity of the volume holding a file from the file URL's resource values.
 */
public class NSURLDiskUsageService implements DiskUsageService {
    private static final Logger log = LogManager.getLogger(NSURLDiskUsageService.class.getName());

    /**
     * Resource value keys are passed by their Foundation constant names as strings, and the same
     * strings look the values up in the returned dictionary.
     */
    private static final String NSURLVolumeTotalCapacityKey = "NSURLVolumeTotalCapacityKey";
    private static final String NSURLVolumeAvailableCapacityForImportantUsageKey = "NSURLVolumeAvailableCapacityForImportantUsageKey";

    @Override
    public Quota.Space find(final Local volume) throws LocalAccessDeniedException {
        final NSURL url = NSURL.fileURLWithPath(volume.getAbsolute());
        final ObjCObjectByReference error = new ObjCObjectByReference();
        final NSDictionary values = url.resourceValuesForKeys_error(NSArray.arrayWithObjects(
                NSURLVolumeTotalCapacityKey, NSURLVolumeAvailableCapacityForImportantUsageKey), error);
        if(null == values) {
            throw new LocalAccessDeniedException(MessageFormat.format("Failure reading capacity of volume for {0}", volume.getAbsolute()));
        }
        final NSNumber total = Rococoa.cast(values.objectForKey(NSURLVolumeTotalCapacityKey), NSNumber.class);
        final NSNumber available = Rococoa.cast(values.objectForKey(NSURLVolumeAvailableCapacityForImportantUsageKey), NSNumber.class);
        // Both numbers must be present. With a total of 500000000000 and 120000000000 bytes
        // available, the space becomes 380000000000 used and 120000000000 available.
        if(null == total || null == available) {
            throw new LocalAccessDeniedException(MessageFormat.format("No capacity of volume for {0}", volume.getAbsolute()));
        }
        // Used space is what the volume holds beyond the space available for important usage.
        final Quota.Space space = new Quota.Space(total.longLongValue() - available.longLongValue(), available.longLongValue());
        log.debug("Determined {} for {}", space, volume);
        return space;
    }
}
