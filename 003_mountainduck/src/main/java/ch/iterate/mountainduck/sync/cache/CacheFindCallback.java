/*
 * Defines how the cached local file of a remote path is located. Default listings of a cached
 * directory are built on top of that lookup.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalAttributes;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public interface CacheFindCallback {
    Local find(Path file) throws BackgroundException;

    default List<TransferItem> list(Path directory) throws BackgroundException {
        List<TransferItem> children = new ArrayList<>();

        // Children come from the local directory that find returns. Each item pairs a new remote
        // path, carrying only the local size and modification date, with its cached file.
        for(Local l : find(directory).list()) {
            final LocalAttributes attr = l.attributes();
            final Path f = new Path(directory, l.getName(), l.getType(),
                    new DefaultPathAttributes()
                            .setSize(attr.getSize())
                            .setModificationDate(attr.getModificationDate()));
            children.add(new TransferItem(f, l));
        }

        return children;
    }

    default List<TransferItem> list(Path directory, int skip, int limit) throws BackgroundException {
        final List<TransferItem> list = list(directory);
        // Paging runs over the full listing each time. For example, skip 10 and limit 5 on 12
        // entries returns entries 11 and 12.
        return list.stream().skip(skip).limit(limit).collect(Collectors.toList());
    }
}
