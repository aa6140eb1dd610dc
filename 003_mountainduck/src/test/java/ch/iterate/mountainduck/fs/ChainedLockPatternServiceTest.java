/*
 * Checks the chained lock pattern service built from the Office, Access and OpenOffice services in
 * two directions: derive maps a document to the lock file names an editor would create for it, and
 * match maps a lock file to a pattern for the documents it locks. Both stay inert until
 * "fs.lock.enable" is set. A fresh Preferences instance is installed before each test, so that
 * property does not leak into other tests. The final loop ties the derived names to the lock owner
 * file name setting.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ChainedLockPatternServiceTest {

    private Preferences preferences;

    @BeforeEach
    public void preferences() {
        // Registered with PreferencesFactory before the defaults are loaded, so the services under
        // test read this instance and the property set later in the test.
        preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
    }

    /**
     * Regular file under the directory /d, for example file("a.docx") is /d/a.docx; only the name
     * is used by the assertions.
     */
    private static Path file(final String name) {
        return new Path(new Path("/d", EnumSet.of(AbstractPath.Type.directory)), name, EnumSet.of(AbstractPath.Type.file));
    }

    /**
     * Reduces the result to a set of names, so assertions ignore both order and parent folder.
     */
    private static Set<String> names(final Set<Path> files) {
        return files.stream().map(Path::getName).collect(Collectors.toSet());
    }

    @Test
    public void testMatchAndDerive() {
        // As LockPatternService.standard
        final LockPatternService patterns = new ChainedLockPatternService(new MicrosoftOfficeLockPatternService(),
                new MicrosoftAccessLockPatternService(), new OpenOfficeLockPatternService());
        // Off by default
        assertNull(patterns.match(file("~$ocument.docx")));
        // With locking off, derive gives an empty set rather than null.
        assertTrue(patterns.derive(file("a.docx")).isEmpty());
        preferences.setProperty("fs.lock.enable", true);
        // Word drops leading characters of longer names
        assertEquals(new HashSet<>(Arrays.asList("~$report.docx", ".~lock.report.docx#")), names(patterns.derive(file("report.docx"))));
        // The base name "report" keeps every character, "report1" loses one leading character and
        // "report12" loses two, while the OpenOffice name always keeps the full name.
        assertEquals(new HashSet<>(Arrays.asList("~$eport1.docx", ".~lock.report1.docx#")), names(patterns.derive(file("report1.docx"))));
        assertEquals(new HashSet<>(Arrays.asList("~$port12.docx", ".~lock.report12.docx#")), names(patterns.derive(file("report12.docx"))));
        assertEquals(new HashSet<>(Arrays.asList("~$sheet.xlsx", ".~lock.sheet.xlsx#")), names(patterns.derive(file("sheet.xlsx"))));
        // An Access database yields only its laccdb file, with no OpenOffice lock name.
        assertEquals(new HashSet<>(Arrays.asList("db.laccdb")), names(patterns.derive(file("db.accdb"))));
        assertEquals(new HashSet<>(Arrays.asList(".~lock.a.odt#")), names(patterns.derive(file("a.odt"))));
        // A type that none of the chained services knows yields nothing.
        assertTrue(patterns.derive(file("notes.txt")).isEmpty());
        // Lock file to the documents it locks
        assertTrue(patterns.match(file("~$port12.docx")).matcher("report12.docx").matches());
        // The pattern from the shortened lock name still accepts the full document name, but only
        // with the same extension.
        assertFalse(patterns.match(file("~$port12.docx")).matcher("report12.xlsx").matches());
        assertTrue(patterns.match(file("db.laccdb")).matcher("db.accdb").matches());
        // The dot before the extension is matched literally, so "dbxaccdb" fails.
        assertFalse(patterns.match(file("db.laccdb")).matcher("dbxaccdb").matches());
        assertTrue(patterns.match(file(".~lock.a.odt#")).matcher("a.odt").matches());
        // A document is no lock file, so match returns null.
        assertNull(patterns.match(file("a.odt")));
        // Every derived lock file is a lock owner by the file name setting
        final FilesystemFilenameBlacklist owners = new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.lockowner.regexp"));
        for(String name : new String[]{"report12.docx", "db.accdb", "a.odt"}) {
            patterns.derive(file(name)).forEach(lock -> assertTrue(owners.contains(lock), lock.getName()));
            // The document itself must not count as a lock owner; only its derived lock files do.
            assertFalse(owners.contains(file(name)));
        }
    }
}
