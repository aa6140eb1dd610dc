/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Read access to settings. Values are strings; typed getters parse them. Lists are whitespace separated.
 */
public interface PreferencesReader {

    String getProperty(String property);

    default boolean getBoolean(final String property) {
        return toBoolean(this.getProperty(property));
    }

    default int getInteger(final String property) {
        return toInteger(this.getProperty(property));
    }

    default long getLong(final String property) {
        return toLong(this.getProperty(property));
    }

    default float getFloat(final String property) {
        return (float) toDouble(this.getProperty(property));
    }

    default double getDouble(final String property) {
        return toDouble(this.getProperty(property));
    }

    default List<String> getList(final String property) {
        return toList(this.getProperty(property));
    }

    /**
     * @return Whitespace separated values, empty list for null or blank value
     */
    static List<String> toList(final String value) {
        if(StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Arrays.asList(StringUtils.split(value.trim())));
    }

    static boolean toBoolean(final String value) {
        if(null == value) {
            return false;
        }
        final String v = value.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }

    /**
     * @return -1 for a missing or unparseable value
     */
    static int toInteger(final String value) {
        if(StringUtils.isBlank(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        }
        catch(NumberFormatException e) {
            try {
                return (int) Double.parseDouble(value.trim());
            }
            catch(NumberFormatException f) {
                return -1;
            }
        }
    }

    /**
     * @return -1 for a missing or unparseable value
     */
    static long toLong(final String value) {
        if(StringUtils.isBlank(value)) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        }
        catch(NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.trim());
            }
            catch(NumberFormatException f) {
                return -1L;
            }
        }
    }

    /**
     * @return -1 for a missing or unparseable value
     */
    static double toDouble(final String value) {
        if(StringUtils.isBlank(value)) {
            return -1d;
        }
        try {
            return Double.parseDouble(value.trim());
        }
        catch(NumberFormatException e) {
            return -1d;
        }
    }
}
