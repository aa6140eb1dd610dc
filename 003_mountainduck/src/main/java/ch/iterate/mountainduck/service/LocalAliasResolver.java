/*
 * Maps local files to alias strings and back. A path resolves through its stored alias, and the
 * disabled resolver always yields null.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface LocalAliasResolver {
    /**
     * An interface constant, so implementors such as LocalCacheAliasResolver log through this
     * logger.
     */
    Logger log = LogManager.getLogger(LocalAliasResolver.class.getName());

    String create(Local file);

    Local resolve(String bookmark);

    default Local resolve(Path file) {
        // Paths without an alias resolve to null without calling resolve(String).
        if(null == file.getAlias()) {
            log.trace("Missing alias for {}", file);
            return null;
        }
        return this.resolve(file.getAlias());
    }

    LocalAliasResolver disabled = new LocalAliasResolver() {
        @Override
        public String create(final Local file) {
            return null;
        }

        @Override
        public Local resolve(final String bookmark) {
            return null;
        }
    };
}
