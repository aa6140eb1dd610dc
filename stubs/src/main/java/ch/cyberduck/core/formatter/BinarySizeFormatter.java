/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.formatter;

import java.text.DecimalFormat;

/**
 * Byte counts in powers of 1024 such as "1.5 MiB"
 */
public class BinarySizeFormatter implements SizeFormatter {

    private static final String[] UNITS = {"KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    @Override
    public String format(final long size) {
        if(size < 1024) {
            return String.format("%d B", size);
        }
        double value = size;
        int unit = -1;
        while(value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%s %s", new DecimalFormat("0.#").format(value), UNITS[unit]);
    }
}
