/*
 * Forwards every file-id mapping call unchanged to a wrapped mapper and holds no state of its own.
 * Subclasses can override single operations and inherit the rest.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

public class ProxyFileidMapper<Id> implements FileidMapper<Id> {

    /**
     * All lookups, creations and removals land in this delegate, so size and clear reflect the
     * wrapped mapper.
     */
    private final FileidMapper<Id> proxy;

    public ProxyFileidMapper(final FileidMapper<Id> proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean contains(final Path file) {
        return proxy.contains(file);
    }

    @Override
    public Id updateOrCreate(final Path file) {
        return proxy.updateOrCreate(file);
    }

    @Override
    public Id getOrCreate(final Path file) {
        return proxy.getOrCreate(file);
    }

    @Override
    public Id get(final Path file) throws NotfoundException {
        return proxy.get(file);
    }

    @Override
    public Path reverse(final Id id) throws NotfoundException {
        return proxy.reverse(id);
    }

    @Override
    public Id swap(final Path file, final Path target) throws NotfoundException {
        // A NotfoundException from the delegate propagates as is.
        return proxy.swap(file, target);
    }

    @Override
    public void clear() {
        proxy.clear();
    }

    @Override
    public Id remove(final Path file) {
        return proxy.remove(file);
    }

    @Override
    public int size() {
        return proxy.size();
    }

    @Override
    public String generateIdentifier(final Path file) {
        return proxy.generateIdentifier(file);
    }
}
