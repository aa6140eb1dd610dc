/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.vfs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * A directory listing: entries ordered by cookie, with the verifier of the directory state the
 * listing was taken from.
 */
public class DirectoryStream implements Iterable<DirectoryEntry> {
    public static final byte[] ZERO_VERIFIER = new byte[8];

    private final byte[] verifier;
    private final NavigableSet<DirectoryEntry> entries;

    public DirectoryStream(final Collection<DirectoryEntry> entries) {
        this(ZERO_VERIFIER, entries);
    }

    public DirectoryStream(final byte[] verifier, final Collection<DirectoryEntry> entries) {
        this(verifier, new TreeSet<>(entries));
    }

    private DirectoryStream(final byte[] verifier, final NavigableSet<DirectoryEntry> entries) {
        this.verifier = verifier.clone();
        this.entries = Collections.unmodifiableNavigableSet(entries);
    }

    public byte[] getVerifier() {
        return verifier.clone();
    }

    /**
     * @return Entries after the given cookie, with the same verifier
     */
    public DirectoryStream tail(final long fromCookie) {
        return new DirectoryStream(verifier, entries.tailSet(new DirectoryEntry("", null, null, fromCookie), false));
    }

    @Override
    public Iterator<DirectoryEntry> iterator() {
        return entries.iterator();
    }
}
