/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.commons.lang3.StringUtils;

/**
 * Joins sentences with a space, ending each with a period
 */
public class StringAppender {

    private final StringBuilder buffer = new StringBuilder();

    public StringAppender append(final String message) {
        if(StringUtils.isBlank(message)) {
            return this;
        }
        if(buffer.length() > 0) {
            buffer.append(' ');
        }
        buffer.append(StringUtils.trim(message));
        final char last = buffer.charAt(buffer.length() - 1);
        if(Character.isLetterOrDigit(last)) {
            buffer.append('.');
        }
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
