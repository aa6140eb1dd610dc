/*
 * Decides which listed paths are kept. A path is rejected if its name matches the name patterns,
 * if one of its type names or its storage class matches their patterns, or if its attributes mark
 * it as duplicate or trashed. The checks run in that order and stop at the first rejection. The
 * type and storage-class pattern lists are read from preferences each time an instance is created.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FilesystemListFilter extends NullFilter<Path> {
    private static final Logger log = LogManager.getLogger(FilesystemListFilter.class.getName());

    private final FilesystemFilenameBlacklist classes = new StorageClassFilter();
    private final FilesystemFilenameBlacklist types = new TypeFilter();
    private final FilesystemFilenameBlacklist names;

    public FilesystemListFilter() {
        // The default name matcher is a one-member chain around the filter.name pattern list.
        this(new FilesystemFilenameBlacklistChain(
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.filenames.filter.name.regexp")
            )
        ));
    }

    public FilesystemListFilter(final FilesystemFilenameBlacklist names) {
        this.names = names;
    }

    @Override
    public boolean accept(final Path file) {
        if(names.contains(file.getName())) {
            log.debug("Filter file {}", file);
            return false;
        }
        if(types.contains(file)) {
            log.debug("Filter file {} by type", file);
            return false;
        }
        if(classes.contains(file)) {
            log.debug("Filter file {} by storage class", file);
            return false;
        }
        return this.accept(file.attributes());
    }

    /**
     * Usable on its own with attributes that have no Path, as the lock worker does. It returns
     * true only when neither the duplicate flag nor the trashed flag is set.
     */
    public boolean accept(final PathAttributes attributes) {
        if(attributes.isDuplicate()) {
            return false;
        }
        if(attributes.isTrashed()) {
            return false;
        }
        return true;
    }

    private static final class StorageClassFilter extends RegexFilesystemFilenameBlacklist {

        public StorageClassFilter() {
            super(PreferencesFactory.get().getList("fs.filenames.filter.storageclass.regexp"));
        }

        @Override
        public boolean contains(final Path file) {
            // A blank or null storage class never matches, so entries without one are not filtered
            // by class.
            if(StringUtils.isBlank(file.attributes().getStorageClass())) {
                return false;
            }
            return this.contains(file.attributes().getStorageClass());
        }
    }

    private static final class TypeFilter extends RegexFilesystemFilenameBlacklist {

        public TypeFilter() {
            super(PreferencesFactory.get().getList("fs.filenames.filter.types.regexp"));
        }

        @Override
        public boolean contains(final Path file) {
            // Matches if any of the path's types, taken as its enum constant name, matches a
            // pattern. A path with no types is kept.
            for(AbstractPath.Type type : file.getType()) {
                if(super.contains(type.name())) {
                    return true;
                }
            }
            return false;
        }
    }
}
