/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.Serializable;
import ch.cyberduck.core.serializer.Serializer;

import java.util.Objects;

/**
 * UNIX permission with user, group and other actions and the sticky, setuid and setgid bits.
 */
public class Permission implements Serializable {

    /**
     * No UNIX permissions known. Compared by identity by callers.
     */
    public static final Permission EMPTY = new Permission(Action.none, Action.none, Action.none, false, false, false) {
        @Override
        public String toString() {
            return "--";
        }
    };

    /**
     * Read, write and execute bits of one class of users
     */
    public enum Action {
        none(0),
        execute(1),
        write(2),
        write_execute(3),
        read(4),
        read_execute(5),
        read_write(6),
        all(7);

        private final int bits;

        Action(final int bits) {
            this.bits = bits;
        }

        /**
         * @return Action with the bits of both
         */
        public Action or(final Action other) {
            return of(bits | other.bits);
        }

        static Action of(final int bits) {
            for(Action a : values()) {
                if(a.bits == (bits & 7)) {
                    return a;
                }
            }
            return none;
        }

        int bits() {
            return bits;
        }
    }

    private final Action user;
    private final Action group;
    private final Action other;
    private final boolean sticky;
    private final boolean setuid;
    private final boolean setgid;

    /**
     * @param mode Mode bits, e.g. 0644 or 04755
     */
    public Permission(final int mode) {
        this(Action.of(mode >> 6), Action.of(mode >> 3), Action.of(mode),
                (mode & 01000) != 0, (mode & 04000) != 0, (mode & 02000) != 0);
    }

    protected Permission(final Action user, final Action group, final Action other,
                         final boolean sticky, final boolean setuid, final boolean setgid) {
        this.user = user;
        this.group = group;
        this.other = other;
        this.sticky = sticky;
        this.setuid = setuid;
        this.setgid = setgid;
    }

    public Action getUser() {
        return user;
    }

    public Action getGroup() {
        return group;
    }

    public Action getOther() {
        return other;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isSetuid() {
        return setuid;
    }

    public boolean isSetgid() {
        return setgid;
    }

    /**
     * @return True if the owner may execute
     */
    public boolean isExecutable() {
        return (user.bits() & Action.execute.bits()) != 0;
    }

    /**
     * @return True if the owner may write
     */
    public boolean isWritable() {
        return (user.bits() & Action.write.bits()) != 0;
    }

    /**
     * @return Mode bits including the special bits
     */
    public int getMode() {
        int mode = (user.bits() << 6) | (group.bits() << 3) | other.bits();
        if(sticky) {
            mode |= 01000;
        }
        if(setgid) {
            mode |= 02000;
        }
        if(setuid) {
            mode |= 04000;
        }
        return mode;
    }

    /**
     * Serialized under "Mask" as octal string
     */
    @Override
    public <T> Object serialize(final Serializer<T> dict) {
        dict.setStringForKey(Integer.toOctalString(this.getMode()), "Mask");
        return dict.getSerialized();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Permission)) {
            return false;
        }
        if(this == EMPTY || o == EMPTY) {
            // No permission is different from mode 000
            return false;
        }
        final Permission that = (Permission) o;
        return sticky == that.sticky && setuid == that.setuid && setgid == that.setgid
                && user == that.user && group == that.group && other == that.other;
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, group, other, sticky, setuid, setgid);
    }

    @Override
    public String toString() {
        return Integer.toOctalString(this.getMode());
    }
}
