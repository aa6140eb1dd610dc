/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deletes files and folders with their contents
 */
public class DeleteWorker extends Worker<List<Path>> {
    private static final Logger log = LogManager.getLogger(DeleteWorker.class.getName());

    private final LoginCallback prompt;
    private final List<Path> files;
    private final ProgressListener listener;
    /**
     * Contents of folders to include
     */
    private final Filter<Path> filter;
    /**
     * Move to trash instead of deleting, where the server has a trash
     */
    private final boolean trash;
    private final Delete.Callback callback;

    public DeleteWorker(final LoginCallback prompt, final List<Path> files, final ProgressListener listener) {
        this(prompt, files, listener, new NullFilter<>(), false);
    }

    public DeleteWorker(final LoginCallback prompt, final List<Path> files, final ProgressListener listener,
                        final Filter<Path> filter, final boolean trash) {
        this(prompt, files, listener, filter, trash, new Delete.DisabledCallback());
    }

    public DeleteWorker(final LoginCallback prompt, final List<Path> files, final ProgressListener listener,
                        final Filter<Path> filter, final boolean trash, final Delete.Callback callback) {
        this.prompt = prompt;
        this.files = files;
        this.listener = listener;
        this.filter = filter;
        this.trash = trash;
        this.callback = callback;
    }

    @Override
    public List<Path> run(final Session<?> session) throws BackgroundException {
        final Delete delete = session.getFeature(Delete.class);
        final ListService list = session.getFeature(ListService.class);
        final Map<Path, TransferStatus> recursive = new LinkedHashMap<>();
        for(Path file : files) {
            this.verify();
            recursive.putAll(this.compile(delete, list, new DisabledListProgressListener(), file));
        }
        // Unlike the library, which uses the Trash feature when trash is set, this stub only logs
        // and then deletes the files for good.
        if(trash) {
            log.debug("No trash for {}, delete {}", session.getHost(), files);
        }
        delete.delete(recursive, prompt, new Delete.Callback() {
            @Override
            public void delete(final Path file) {
                listener.message(MessageFormat.format(LocaleFactory.localizedString("Deleting {0}", "Status"), file.getName()));
                callback.delete(file);
            }
        });
        return new ArrayList<>(files);
    }

    /**
     * @return Files to delete with the contents of folders before the folder
     */
    protected Map<Path, TransferStatus> compile(final Delete delete, final ListService list, final ListProgressListener listener, final Path file) throws BackgroundException {
        final Map<Path, TransferStatus> recursive = new LinkedHashMap<>();
        if(file.isDirectory() && !file.isSymbolicLink() && !delete.isRecursive()) {
            for(Path child : list.list(file, listener)) {
                this.verify();
                if(!filter.accept(child)) {
                    continue;
                }
                recursive.putAll(this.compile(delete, list, listener, child));
            }
        }
        recursive.put(file, new TransferStatus().setLockId(this.getLockId(file)));
        return recursive;
    }

    /**
     * @return Lock to send with the request or null
     */
    protected String getLockId(final Path file) {
        return null;
    }

    @Override
    public List<Path> initialize() {
        return new ArrayList<>();
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Deleting {0}", "Status"),
                files.isEmpty() ? "" : files.get(0).getName());
    }
}
