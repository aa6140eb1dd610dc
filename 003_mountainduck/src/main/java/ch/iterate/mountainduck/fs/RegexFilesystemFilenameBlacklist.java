/*
 * Decides whether a name or path is blacklisted, using whole-string regular-expression matches,
 * and checks each path segment up to the root.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexFilesystemFilenameBlacklist implements FilesystemFilenameBlacklist {

    private final List<String> blacklist;

    private final List<Pattern> patterns = new ArrayList<Pattern>();

    /**
     * Patterns are compiled once here; an invalid expression makes the constructor throw
     * PatternSyntaxException.
     */
    public RegexFilesystemFilenameBlacklist(final List<String> blacklist) {
        this.blacklist = blacklist;
        for(String s : blacklist) {
            patterns.add(Pattern.compile(s));
        }
    }

    @Override
    public boolean contains(final Path file) {
        // Walks from the file up through each parent, skipping the root, so /a/b/c is blacklisted
        // if c, b or a matches.
        for(Path t = file; !t.isRoot(); t = t.getParent()) {
            if(this.contains(t.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(final String name) {
        if(StringUtils.isBlank(name)) {
            return false;
        }
        if(blacklist.isEmpty()) {
            return false;
        }
        for(Pattern pattern : patterns) {
            // matches() requires the whole name to match, so the pattern tmp does not match
            // tmp.txt.
            if(pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
