/*
 * Links Microsoft Access databases to their .laccdb lock files in both directions. match turns a
 * lock file name into a pattern for the database it belongs to. derive names the lock file
 * expected next to a database whose name matches a preference expression, which is read once when
 * the service is built.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class MicrosoftAccessLockPatternService implements LockPatternService {
    private final Pattern owner;
    private final Pattern files;

    public MicrosoftAccessLockPatternService() {
        // Matches any name ending in .laccdb; the match is case-sensitive.
        this.owner = Pattern.compile(".*\\.laccdb");
        this.files = Pattern.compile(PreferencesFactory.get().getProperty("fs.lock.filenames.regexp.microsoftaccess"));
    }

    @Override
    public Pattern match(final Path file) {
        if(owner.matcher(file.getName()).matches()) {
            // Cuts the extension off the end of the name and appends accdb, quoting the rest so
            // that dots and other regex characters match literally. For Sales.laccdb with
            // extension laccdb, the pattern matches Sales.accdb.
            return Pattern.compile(String.format("%saccdb", Pattern.quote(StringUtils.removeEnd(file.getName(), file.getExtension()))));
        }
        return null;
    }

    @Override
    public Set<Path> derive(final Path file) {
        if(!files.matcher(file.getName()).matches()) {
            return Collections.emptySet();
        }
        // The lock file sits in the same parent, with the last extension replaced by .laccdb:
        // Sales.accdb gives Sales.laccdb.
        return Collections.singleton(new Path(file.getParent(),
                String.format("%s.laccdb", FilenameUtils.removeExtension(file.getName())), EnumSet.of(AbstractPath.Type.file)));
    }
}
