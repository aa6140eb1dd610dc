/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Guess the kind of a path from its string: a trailing delimiter or no filename extension means directory.
 */
public class DefaultPathKindDetector {

    public AbstractPath.Type detect(final String path) {
        if(StringUtils.isBlank(path)) {
            return AbstractPath.Type.directory;
        }
        if(path.endsWith(String.valueOf(Path.DELIMITER))) {
            return AbstractPath.Type.directory;
        }
        if(StringUtils.isNotBlank(FilenameUtils.getExtension(PathNormalizer.name(path)))) {
            return AbstractPath.Type.file;
        }
        return AbstractPath.Type.directory;
    }
}
