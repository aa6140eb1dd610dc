/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A selector names a message; headless, the message is a call of the Java method the name maps to:
 * "connectMenuClicked:" calls connectMenuClicked(sender), "a:b:" calls a_b(x, y).
 */
package org.rococoa;

public class Selector {
    private final String name;

    public Selector(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return Name of the Java method that answers this selector
     */
    public String getMethodName() {
        final String stripped = name.endsWith(":") ? name.substring(0, name.length() - 1) : name;
        return stripped.replace(':', '_');
    }

    /**
     * @return Number of arguments the message carries
     */
    public int getArgumentCount() {
        int count = 0;
        for(char c : name.toCharArray()) {
            if(':' == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Selector)) {
            return false;
        }
        return name.equals(((Selector) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
