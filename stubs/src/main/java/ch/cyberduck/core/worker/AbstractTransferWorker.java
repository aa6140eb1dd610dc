/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferErrorCallback;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferPathFilter;
import ch.cyberduck.core.transfer.TransferPrompt;
import ch.cyberduck.core.transfer.TransferSpeedometer;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a transfer: asks the transfer for the action and its filter, prepares every file and
 * folder below the roots, then transfers them one after another. A failed file is handed to the
 * error callback, which decides whether to go on. The filter completes every file, also failed
 * ones.
 */
public abstract class AbstractTransferWorker extends Worker<Boolean> {
    private static final Logger log = LogManager.getLogger(AbstractTransferWorker.class.getName());

    protected final Transfer transfer;
    protected final TransferOptions options;
    protected final TransferSpeedometer meter;
    protected final TransferPrompt prompt;
    protected final TransferErrorCallback error;
    protected final ConnectionCallback connect;
    protected final ProgressListener progress;
    protected final StreamListener stream;
    protected final NotificationService notification;

    protected AbstractTransferWorker(final Transfer transfer, final TransferOptions options, final TransferSpeedometer meter,
                                     final TransferPrompt prompt, final TransferErrorCallback error, final ConnectionCallback connect,
                                     final ProgressListener progress, final StreamListener stream, final NotificationService notification) {
        this.transfer = transfer;
        this.options = options;
        this.meter = meter;
        this.prompt = prompt;
        this.error = error;
        this.connect = connect;
        this.progress = progress;
        this.stream = stream;
        this.notification = notification;
    }

    /**
     * @return Session for the files; the one of the run when null
     */
    protected abstract Session<?> source(Session<?> session);

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final Session<?> source = this.source(session);
        transfer.reset();
        final TransferAction action = transfer.action(source, null, options.resumeRequested, options.reloadRequested,
                prompt, new DisabledListProgressListener());
        log.debug("Selected transfer action {} for {}", action, transfer);
        if(null == action || TransferAction.cancel == action) {
            throw new ConnectionCanceledException();
        }
        final TransferPathFilter filter = transfer.filter(source, null, action, progress);
        // Prepare all files first to know the total size
        final Map<TransferItem, TransferStatus> table = new LinkedHashMap<>();
        final TransferStatus root = new TransferStatus().setExists(true);
        final List<TransferItem> roots = transfer.getRoots();
        for(int i = 0; i < roots.size(); i++) {
            this.prepare(source, filter, roots.get(i), root, table, roots.size() - i - 1);
        }
        meter.reset();
        boolean complete = true;
        int pending = table.size();
        for(Map.Entry<TransferItem, TransferStatus> entry : table.entrySet()) {
            pending--;
            this.verify();
            if(!this.transfer(source, filter, entry.getKey(), entry.getValue(), pending)) {
                complete = false;
            }
        }
        return complete;
    }

    private void prepare(final Session<?> session, final TransferPathFilter filter, final TransferItem item, final TransferStatus parent,
                         final Map<TransferItem, TransferStatus> table, final int pending) throws BackgroundException {
        this.verify();
        try {
            if(!filter.accept(item.remote, item.local, parent, progress)) {
                log.debug("Skip {} not accepted by filter", item);
                return;
            }
            final TransferStatus status = filter.prepare(item.remote, item.local, parent, progress);
            table.put(item, status);
            if(item.remote.isFile() && status.getLength() > 0) {
                transfer.addSize(status.getLength());
            }
            if(item.remote.isDirectory()) {
                final List<TransferItem> children = new ArrayList<>(transfer.list(session, item.remote, item.local, new DisabledListProgressListener()));
                for(int i = 0; i < children.size(); i++) {
                    this.prepare(session, filter, children.get(i), status, table, children.size() - i - 1);
                }
            }
        }
        catch(ConnectionCanceledException e) {
            if(this.isCanceled()) {
                throw e;
            }
            this.failure(item, new TransferStatus(), e, pending);
        }
        catch(BackgroundException e) {
            this.failure(item, new TransferStatus(), e, pending);
        }
    }

    /**
     * @return True when complete
     */
    private boolean transfer(final Session<?> session, final TransferPathFilter filter, final TransferItem item,
                             final TransferStatus status, final int pending) throws BackgroundException {
        // Transfer to the file named by rename when set
        final Path file = null != status.getRename().remote ? status.getRename().remote : item.remote;
        final ch.cyberduck.core.Local local = null != status.getRename().local ? status.getRename().local : item.local;
        try {
            filter.apply(file, local, status, progress);
            if(!status.isComplete()) {
                status.validate();
                progress.message(MessageFormat.format(LocaleFactory.localizedString("Transferring {0}", "Status"), file.getName()));
                transfer.transfer(session, file, local, options, status, connect, progress, stream);
            }
            filter.complete(file, local, status, progress);
            return status.isComplete();
        }
        catch(BackgroundException e) {
            log.warn("Failure {} transferring {}", e, item);
            status.setFailure(e);
            try {
                filter.complete(file, local, status, progress);
            }
            catch(BackgroundException f) {
                log.warn("Failure {} completing {} after failure", f, item);
            }
            this.failure(item, status, e, pending);
            return false;
        }
    }

    private void failure(final TransferItem item, final TransferStatus status, final BackgroundException e, final int pending) throws BackgroundException {
        if(this.isCanceled()) {
            throw e;
        }
        if(!error.prompt(item, status, e, pending)) {
            throw e;
        }
    }

    @Override
    public Boolean initialize() {
        return false;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Transferring {0}", "Status"), transfer.getName());
    }
}
