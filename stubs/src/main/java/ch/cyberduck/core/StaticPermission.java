/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Permission with fixed values.
 */
public class StaticPermission extends Permission {

    public StaticPermission(final Permission copy) {
        super(copy.getUser(), copy.getGroup(), copy.getOther(), copy.isSticky(), copy.isSetuid(), copy.isSetgid());
    }

    public StaticPermission(final Action user, final Action group, final Action other) {
        this(user, group, other, false, false, false);
    }

    public StaticPermission(final Action user, final Action group, final Action other,
                            final boolean sticky, final boolean setuid, final boolean setgid) {
        super(user, group, other, sticky, setuid, setgid);
    }
}
