/*
 * Picks the key for a path's metadata: the path's alias when one is set, otherwise the id from the
 * inherited file-id mapping.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileidMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyAliasPropertyMetadataService extends ProxyFileidMapperMetadataService {
    private static final Logger log = LogManager.getLogger(ProxyAliasPropertyMetadataService.class.getName());

    public ProxyAliasPropertyMetadataService(final MetadataService<String> proxy,
                                             final FileidMapper<String> fileid) {
        super(proxy, fileid);
    }

    @Override
    protected String resolve(final Path file) throws NotfoundException {
        // Without an alias the parent's mapper decides; when an alias is present it is used and
        // the mapper is not consulted.
        if(null == file.getAlias()) {
            log.trace("Missing alias for {}", file);
            return super.resolve(file);
        }
        return file.getAlias();
    }
}
