/*
 * Remembers, per bookmark, the background failures already seen, so a caller can tell whether a
 * matching failure occurred before. Each host maps to a hash set inside a concurrent map. contains
 * counts two failures as matching when their detail strings are equal, and clear forgets
 * everything for one host.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class BackgroundExceptionCache implements ExceptionCache<BackgroundException> {

    private final Map<Host, Set<BackgroundException>> failures = new ConcurrentHashMap<>();

    @Override
    public void add(final Host bookmark, final BackgroundException failure) {
        if(!failures.containsKey(bookmark)) {
            failures.put(bookmark, new HashSet<>());
        }
        failures.get(bookmark).add(failure);
    }

    @Override
    public boolean contains(final Host bookmark, final BackgroundException failure) {
        if(this.failures.containsKey(bookmark)) {
            final Set<BackgroundException> failures = this.failures.get(bookmark);
            for(BackgroundException e : failures) {
                // Null entries in the set are skipped.
                if(null == e) {
                    continue;
                }
                // StringUtils.equals handles null, so two failures that both lack detail also
                // match.
                if(StringUtils.equals(e.getDetail(), failure.getDetail())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clear(final Host bookmark) {
        failures.remove(bookmark);
    }
}
