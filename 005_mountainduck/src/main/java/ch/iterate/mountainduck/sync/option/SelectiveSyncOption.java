/*
 * Decides whether a file is in scope for selective sync by walking from the file up through its
 * parents and looking for a sync entry in the metadata store. The first path with such an entry
 * includes the file. The walk ends with exclusion at the root or once it leaves the work
 * directory.
 */
package ch.iterate.mountainduck.sync.option;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectiveSyncOption implements SyncOption {
    private static final Logger log = LogManager.getLogger(SelectiveSyncOption.class.getName());

    private final WorkdirRetrieval fs;
    private final MetadataService<Path> metadata;

    public SelectiveSyncOption(final WorkdirRetrieval fs, final MetadataService<Path> metadata) {
        this.fs = fs;
        this.metadata = metadata;
    }

    @Override
    public boolean include(final Path file) {
        // Check selected flag in current and parent directories
        Path f = file;
        do {
            NSDictionary dict = metadata.read(f, MetadataStorage.Key.sync);
            if(null != dict) {
                log.debug("Found selective sync flag for {}", f);
                return true;
            }
            // Abort search if we reached root
            if(f.isRoot()) {
                return false;
            }
            // Abort search when parent is not below work directory
            f = f.getParent();
            // The work directory itself is still checked. For example, with work directory /a,
            // file /a/b/c is tested at /a/b/c, /a/b and /a, and the walk stops at / with false.
            if(!f.isChild(fs.getWorkdir()) && !f.equals(fs.getWorkdir())) {
                return false;
            }
        } while(true);
    }
}
