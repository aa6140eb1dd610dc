/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Access control list: roles granted per grantee.
 */
public class Acl extends LinkedHashMap<String, Set<String>> {

    /**
     * No access control list. Compared by identity by callers.
     */
    public static final Acl EMPTY = new Acl();

    public Acl() {
    }

    public Acl(final Acl copy) {
        for(Map.Entry<String, Set<String>> entry : copy.entrySet()) {
            this.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
    }
}
