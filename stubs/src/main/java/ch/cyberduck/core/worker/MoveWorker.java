/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renames files and folders
 */
public class MoveWorker extends Worker<Map<Path, Path>> {
    private final Map<Path, Path> files;
    /**
     * Pool of the target server
     */
    private final SessionPool target;
    private final Cache<Path> cache;
    private final ProgressListener listener;
    private final ConnectionCallback prompt;

    /**
     * @param files Source mapped to its new path
     */
    public MoveWorker(final Map<Path, Path> files, final SessionPool target, final Cache<Path> cache,
                      final ProgressListener listener, final ConnectionCallback prompt) {
        this.files = files;
        this.target = target;
        this.cache = cache;
        this.listener = listener;
        this.prompt = prompt;
    }

    /**
     * @return Source mapped to the renamed file with its attributes
     */
    @Override
    public Map<Path, Path> run(final Session<?> session) throws BackgroundException {
        final Move feature = session.getFeature(Move.class);
        final Find find = new CachingFindFeature(session, cache, session.getFeature(Find.class, new DefaultFindFeature(session)));
        final Map<Path, Path> result = new LinkedHashMap<>();
        for(Map.Entry<Path, Path> entry : files.entrySet()) {
            this.verify();
            final Path source = entry.getKey();
            final Path renamed = entry.getValue();
            listener.message(MessageFormat.format(LocaleFactory.localizedString("Renaming {0} to {1}", "Status"),
                    source.getName(), renamed.getName()));
            final TransferStatus status = new TransferStatus()
                    .setExists(find.find(renamed))
                    .setLockId(this.getLockId(source))
                    .setLength(source.attributes().getSize());
            if(source.isFile()) {
                status.setMime(new MappingMimeTypeService().getMime(renamed.getName()));
            }
            result.put(source, feature.move(source, renamed, status, new Delete.DisabledCallback(), prompt));
        }
        return result;
    }

    /**
     * @return Lock to send with the request or null
     */
    protected String getLockId(final Path file) {
        return null;
    }

    @Override
    public Map<Path, Path> initialize() {
        return new HashMap<>();
    }

    @Override
    public String getActivity() {
        if(files.isEmpty()) {
            return super.getActivity();
        }
        final Map.Entry<Path, Path> first = files.entrySet().iterator().next();
        return MessageFormat.format(LocaleFactory.localizedString("Renaming {0} to {1}", "Status"),
                first.getKey().getName(), first.getValue().getName());
    }
}
