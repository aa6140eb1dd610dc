/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Attributes with all values unset, or a copy of other attributes to be modified.
 */
public class DefaultPathAttributes extends PathAttributes {

    public DefaultPathAttributes() {
        super();
    }

    public DefaultPathAttributes(final PathAttributes copy) {
        super(copy);
    }
}
