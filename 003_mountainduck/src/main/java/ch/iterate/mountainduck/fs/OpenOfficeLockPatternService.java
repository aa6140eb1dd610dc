package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Open Office convention is to create an additional lock file for each file upon editing.
 */
public class OpenOfficeLockPatternService implements LockPatternService {

    /**
     * Lock file names have the form ".~lock.<name>#", so this matches only names with that prefix
     * and a trailing hash.
     */
    private final Pattern pattern = Pattern.compile("\\.~lock\\..*#");

    private final Pattern files;

    public OpenOfficeLockPatternService() {
        // The regex of file names that get a lock file is read once from preferences, so later
        // changes to the property need a new instance.
        files = Pattern.compile(PreferencesFactory.get().getProperty("fs.lock.filenames.regexp.openoffice"));
    }

    /**
     * @param file File to match
     * @return Return file name of file to ignore
     */
    @Override
    public Pattern match(Path file) {
        // Returns null rather than an empty pattern when the name is not a lock file, so callers
        // must check for null.
        if(pattern.matcher(file.getName()).matches()) {
            // Strips the lock prefix and trailing hash and quotes the rest literally, e.g.
            // ".~lock.report.odt#" yields a pattern matching exactly "report.odt", dots included.
            return Pattern.compile(Pattern.quote(StringUtils.removeEnd(StringUtils.removeStart(file.getName(), ".~lock."), "#")));
        }
        return null;
    }

    /**
     * @param file File triggering creation of new lock file. Only derive a filename if
     *             the file name matches the known list of file extensions.
     * @return Filename of lock file
     */
    @Override
    public Set<Path> derive(Path file) {
        // Files whose names fail the configured pattern get no lock file, returning an empty set
        // rather than null.
        if(!files.matcher(file.getName()).matches()) {
            return Collections.emptySet();
        }
        // Builds the lock file beside the original in the same parent, e.g. "report.odt" gives
        // ".~lock.report.odt#".
        return Collections.singleton(new Path(file.getParent(), String.format(".~lock.%s#", file.getName()),
                EnumSet.of(AbstractPath.Type.file)));
    }
}
