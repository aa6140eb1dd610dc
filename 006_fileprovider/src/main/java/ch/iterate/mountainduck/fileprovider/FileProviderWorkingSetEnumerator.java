/*
 * Pages working set items to the file provider enumerator in lexicographic order of item
 * identifier, one container at a time. The public method turns an incoming page token into a
 * container and a resume point. The private overload lists that container's cached items from the
 * resume point and, when they run out, climbs one level to the siblings after the finished
 * container. Each page token is the identifier of the first item not yet delivered, and a null
 * result means the enumeration is finished.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.text.DefaultLexicographicOrderComparator;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderWorkingSetEnumerator {
    private static final Logger log = LogManager.getLogger(FileProviderWorkingSetEnumerator.class.getName());

    private final FileProviderWorkingSet workingset;
    private final WorkdirRetrieval workdir;
    private final FileProviderItemConverter converter;
    private final FileidMapper<String> fileid;

    public FileProviderWorkingSetEnumerator(final FileProviderWorkingSet workingset,
                                            final WorkdirRetrieval workdir,
                                            final FileProviderItemConverter converter,
                                            final FileidMapper<String> fileid) {
        this.workingset = workingset;
        this.workdir = workdir;
        this.converter = converter;
        this.fileid = fileid;
    }

    /**
     * A null page, or a page that carries no item identifier, starts over at the container of the
     * working directory.
     */
    public NSFileProviderPage enumerateFromPage(final Path workdir, final FileProviderEnumeratorContext enumerator,
                                                final NSFileProviderPage inPage, final int pageSize) throws BackgroundException {
        // Translate the item identifier of the inPage argument to a path to find the first page of results to this enumeration traversal within the path
        if(inPage != null) {
            final String lastIdentifier = NSFileProviderPage.toItemIdentifier(inPage);
            if(null != lastIdentifier) {
                final Path lastItem = fileid.reverse(lastIdentifier);
                // Resumes in the parent of the last item and keeps that item itself, since the
                // token names an item that was not delivered yet.
                return this.enumerateFromPage(fileid.getOrCreate(lastItem.getParent()), enumerator, lastIdentifier, pageSize);
            }
        }
        return this.enumerateFromPage(fileid.getOrCreate(workdir), enumerator, null, pageSize);
    }

    private NSFileProviderPage enumerateFromPage(final String containerItemIdentifier, final FileProviderEnumeratorContext enumerator,
                                                 final String continuationItemIdentifier, final int pageSize) throws BackgroundException {
        // include is true so the continuation item is listed again and delivered first.
        final NSFileProviderPage page = this.iterateItemIdentifiers(enumerator, this.retrieveCachedDirectoryContents(containerItemIdentifier,
                continuationItemIdentifier, true), pageSize);
        if(null != page) {
            // Child page
            return page;
        }
        if(continuationItemIdentifier != null) {
            // Next child page not found but expected to continue after current container
            final Path lastItem = fileid.reverse(continuationItemIdentifier);
            final Path container = lastItem.getParent();
            // Only continue with containers below the working directory
            if(container.isChild(this.workdir.getWorkdir())) {
                // Return next page starting after current parent
                return this.iterateItemIdentifiers(enumerator, this.retrieveCachedDirectoryContents(fileid.getOrCreate(container.getParent()),
                        fileid.getOrCreate(container), false), pageSize);
            }
        }
        return null;
    }

    /**
     * Hands items to the context until it holds pageSize of them, and the next item becomes the
     * token. With pageSize 2 and items [a, b, c], a and b are added and c is returned. With
     * pageSize 0 nothing is added and the first item is the token. Null means every item fitted.
     */
    private NSFileProviderPage iterateItemIdentifiers(final FileProviderEnumeratorContext enumerator, final List<String> items, final int pageSize) throws BackgroundException {
        final CountingFileProviderEnumeratorContext context = new CountingFileProviderEnumeratorContext(enumerator);
        for(String itemIdentifier : items) {
            if(context.size() == pageSize) {
                log.warn("Limit {} reached enumerating working set at {}", pageSize, itemIdentifier);
                return NSFileProviderPage.fromItemIdentifier(itemIdentifier);
            }
            final Path f = fileid.reverse(itemIdentifier);
            log.debug("Add {}", f);
            context.addItem(converter.toFileProviderItem(f));
        }
        return null;
    }

    private List<String> retrieveCachedDirectoryContents(String containerItemIdentifier, final String continuationItemIdentifier, boolean include) {
        // Copies the listing before sorting so the collection returned by the working set is not
        // reordered.
        final List<String> items = new ArrayList<>(workingset.list(containerItemIdentifier));
        final Comparator<String> comparator = new DefaultLexicographicOrderComparator();
        log.debug("Sort items using {}", comparator);
        items.sort(comparator);
        if(continuationItemIdentifier != null) {
            final Predicate<String> continuationPredicate = toPredicate(continuationItemIdentifier, comparator, include);
            items.removeIf(continuationPredicate);
        }
        return items;
    }

    /**
     * With continuation b and items [a, b, c], include removes only a and leaves [b, c]; without
     * include it also removes b and leaves [c].
     */
    private static Predicate<String> toPredicate(final String continuationItemIdentifier, final Comparator<String> comparator, final boolean include) {
        if(include) {
            return (s) -> 0 > comparator.compare(s, continuationItemIdentifier);
        }
        else {
            return (s) -> 0 >= comparator.compare(s, continuationItemIdentifier);
        }
    }
}
