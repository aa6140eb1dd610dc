/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * String operations on remote paths with '/' as delimiter.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    /**
     * @param path Absolute or relative path
     * @return Absolute path without duplicate, trailing delimiters and with "." and ".." segments resolved
     */
    public static String normalize(final String path) {
        return normalize(path, true);
    }

    /**
     * @param path     Path
     * @param absolute Prefix with the delimiter
     * @return Normalized path. ".." above the top is dropped.
     */
    public static String normalize(final String path, final boolean absolute) {
        final String delimiter = String.valueOf(Path.DELIMITER);
        if(StringUtils.isEmpty(path)) {
            return absolute ? delimiter : StringUtils.EMPTY;
        }
        final Deque<String> segments = new ArrayDeque<>();
        for(String segment : StringUtils.split(path, Path.DELIMITER)) {
            if(".".equals(segment)) {
                continue;
            }
            if("..".equals(segment)) {
                segments.pollLast();
                continue;
            }
            segments.addLast(segment);
        }
        final String joined = String.join(delimiter, segments);
        if(absolute) {
            return delimiter + joined;
        }
        return joined;
    }

    /**
     * @param path Path
     * @return Last segment or the delimiter for the root
     */
    public static String name(final String path) {
        final String delimiter = String.valueOf(Path.DELIMITER);
        final String normalized = StringUtils.removeEnd(path, delimiter);
        if(StringUtils.isEmpty(normalized)) {
            return delimiter;
        }
        final int index = normalized.lastIndexOf(Path.DELIMITER);
        return -1 == index ? normalized : normalized.substring(index + 1);
    }

    /**
     * @param path      Path
     * @param delimiter Delimiter
     * @return Parent path, the delimiter for top level and relative single segment paths, null for the root
     */
    public static String parent(final String path, final char delimiter) {
        final String d = String.valueOf(delimiter);
        String normalized = path;
        while(normalized.length() > 1 && normalized.endsWith(d)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if(d.equals(normalized) || normalized.isEmpty()) {
            return null;
        }
        final int index = normalized.lastIndexOf(delimiter);
        if(index <= 0) {
            return d;
        }
        return normalized.substring(0, index);
    }
}
