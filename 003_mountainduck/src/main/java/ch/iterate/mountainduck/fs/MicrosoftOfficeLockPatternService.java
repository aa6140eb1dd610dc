/*
 * Links Microsoft Office documents to their "~$" owner lock files and back. match turns a lock
 * file name into a pattern that allows for the leading characters the lock name may lack. derive
 * predicts the lock file for a document whose name matches a configured expression, trimming
 * longer Word document names by one or two leading characters.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class MicrosoftOfficeLockPatternService implements LockPatternService {
    /**
     * Shared by all instances; each constructor reads the pattern preference from it at the time
     * the instance is built.
     */
    private static final Preferences preferences = PreferencesFactory.get();

    private final Pattern owner;
    private final Pattern files;

    public MicrosoftOfficeLockPatternService() {
        this.owner = Pattern.compile("~\\$.*");
        this.files = Pattern.compile(preferences.getProperty("fs.lock.filenames.regexp.microsoftoffice"));
    }

    /**
     * @param file Lock file
     * @return Pattern matching the documents locked by this lock file or null if not a lock file
     */
    @Override
    public Pattern match(final Path file) {
        if(owner.matcher(file.getName()).matches()) {
            // Up to two characters may precede the quoted rest of the name. For example,
            // ~$port01.docx yields a pattern matching Report01.docx as well as port01.docx.
            return Pattern.compile(".{0,2}" + Pattern.quote(StringUtils.removeStart(file.getName(), "~$")));
        }
        return null;
    }

    @Override
    public Set<Path> derive(final Path file) {
        if(!files.matcher(file.getName()).matches()) {
            return Collections.emptySet();
        }
        // Extensions are compared exactly, so DOCX or DOC in upper case take the default branch.
        switch(file.getExtension()) {
            // Lock file name drops leading characters of longer document names
            case "doc":
            case "docx":
                // The length of the name without its extension decides how many leading characters
                // to drop. notes.docx (5) gives ~$notes.docx, minutes.docx (7) gives
                // ~$inutes.docx, and Report01.docx (8) gives ~$port01.docx.
                switch(StringUtils.length(FilenameUtils.removeExtension(file.getName()))) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return Collections.singleton(new Path(file.getParent(),
                                String.format("~$%s", file.getName()), EnumSet.of(AbstractPath.Type.file)));
                    case 7:
                        return Collections.singleton(new Path(file.getParent(),
                                String.format("~$%s", file.getName().substring(1)), EnumSet.of(AbstractPath.Type.file)));
                    default:
                        return Collections.singleton(new Path(file.getParent(),
                                String.format("~$%s", file.getName().substring(2)), EnumSet.of(AbstractPath.Type.file)));
                }
            default:
                // Every other matched type keeps the full name: budget.xlsx gives ~$budget.xlsx.
                return Collections.singleton(new Path(file.getParent(),
                        String.format("~$%s", file.getName()), EnumSet.of(AbstractPath.Type.file)));
        }
    }
}
