/*
 * Wraps an item identifier mapper so that identifier changes are also reported to a working set.
 * Creating a mapping for a non-root path records it as added under its parent's identifier. Moving
 * an item to another parent records it as renamed under the old parent and added under the new
 * one. Removing an item records it as deleted under its parent. Before a directory is moved or
 * removed, its entries in the working set are remapped or removed, and lookups, clearing, size and
 * identifier generation go straight to the delegate.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.EnumSet;

public class WorkingSetFileidMapper implements FileidMapper<String> {
    private final ItemIdentifierMapper delegate;
    private final WorkingSet workingset;

    public WorkingSetFileidMapper(final ItemIdentifierMapper delegate, final WorkingSet workingset) {
        this.delegate = delegate;
        this.workingset = workingset;
    }

    @Override
    public boolean contains(Path file) {
        return delegate.contains(file);
    }

    @Override
    public String updateOrCreate(final Path file) {
        final String itemIdentifier = delegate.updateOrCreate(file);
        // The root has no parent container, so nothing is written for it, and a null parent
        // identifier also skips the write.
        if(!file.isRoot()) {
            final String containerItemIdentifier = delegate.getOrCreate(file.getParent());
            if(null != containerItemIdentifier) {
                workingset.write(containerItemIdentifier, itemIdentifier, ReloadService.Change.added);
            }
        }
        return itemIdentifier;
    }

    @Override
    public String getOrCreate(final Path file) {
        return delegate.getOrCreate(file);
    }

    @Override
    public String get(final Path file) throws NotfoundException {
        return delegate.get(file);
    }

    @Override
    public Path reverse(final String id) throws NotfoundException {
        return delegate.reverse(id);
    }

    @Override
    public String swap(final Path source, final Path target) throws NotfoundException {
        // The target parent is looked up before any remapping, so if it is missing,
        // NotfoundException is thrown before any mapping or working set entry changes.
        final String targetParentItemIdentifier = get(target.getParent());
        final String itemIdentifier = _swap(targetParentItemIdentifier, source, target);
        // Write both renamed event for source and added event for target
        if(!new FilesystemCacheReference(source.getParent()).test(target.getParent())) {
            // Different parent path
            final String sourceContainerItemIdentifier = get(source.getParent());
            // When source and target share a parent, no working set entry is written at all.
            workingset.write(sourceContainerItemIdentifier, itemIdentifier, ReloadService.Change.renamed);
            final String targetContainerItemIdentifier = get(target.getParent());
            workingset.write(targetContainerItemIdentifier, itemIdentifier, ReloadService.Change.added);
        }
        return itemIdentifier;
    }

    private String _swap(final String targetParentItemIdentifier, final Path source, final Path target) throws NotfoundException {
        // Rename existing working set items
        if(source.isDirectory()) {
            final String sourceContainerItemIdentifier = get(source);
            // Children are swapped depth first, with the source directory's identifier as their
            // parent argument, before the directory's own mapping moves. If reverse() cannot
            // resolve a listed child, NotfoundException ends the whole swap.
            for(String i : workingset.list(sourceContainerItemIdentifier)) {
                final Path s = reverse(i);
                final Path t = new Path(target, s.getName(), s.getType());
                // rename mapping recursive
                _swap(sourceContainerItemIdentifier, s, t);
            }
        }
        return delegate.swap(source, targetParentItemIdentifier, target);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public String remove(final Path file) {
        try {
            // A path with no mapping makes get() throw, and then remove() returns null and writes
            // nothing.
            final String itemIdentifier = get(file);
            // Remove all cached children with known itemidentifier from working set
            for(String i : workingset.list(itemIdentifier)) {
                try {
                    // The recursion removes grandchildren before their parents, and a child
                    // identifier that no longer resolves to a path is skipped.
                    remove(reverse(i));
                }
                catch(NotfoundException ignored) {
                    // Orphaned
                }
            }
            delegate.remove(file);
            final String containerItemIdentifier = get(file.getParent());
            // The deleted entry is written with no flags, unlike the added and renamed writes,
            // which use the recursive default.
            workingset.write(containerItemIdentifier, itemIdentifier, ReloadService.Change.deleted, EnumSet.noneOf(WorkingSet.Flags.class));
            return itemIdentifier;
        }
        catch(NotfoundException e) {
            return null;
        }
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public String generateIdentifier(final Path file) {
        return delegate.generateIdentifier(file);
    }
}
