/*
 * Callback contract with a per-path visit hook and a separate finish hook.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;

public interface DirectoryIndexerVisitorCallback {
   void visit(final Path path);

   void finish(final Path path);
}
