/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferErrorCallback;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferPrompt;
import ch.cyberduck.core.transfer.TransferSpeedometer;

/**
 * Transfer with sessions from a pool. The files are transferred with the session the worker is run
 * with, so that a pool of one session cannot block.
 */
public class ConcurrentTransferWorker extends AbstractTransferWorker {
    /**
     * Never read in this stub: files go one at a time through the session passed to run, whereas
     * the library's worker borrows sessions from these pools and transfers files in parallel on a
     * thread pool.
     */
    private final SessionPool source;
    private final SessionPool destination;
    private final ThreadPool.Priority priority;

    public ConcurrentTransferWorker(final SessionPool source, final SessionPool destination, final Transfer transfer,
                                    final ThreadPool.Priority priority, final TransferOptions options, final TransferSpeedometer meter,
                                    final TransferPrompt prompt, final TransferErrorCallback error, final LoginCallback login,
                                    final ProgressListener progress, final StreamListener stream, final NotificationService notification) {
        super(transfer, options, meter, prompt, error, login, progress, stream, notification);
        this.source = source;
        this.destination = destination;
        this.priority = priority;
    }

    @Override
    protected Session<?> source(final Session<?> session) {
        return session;
    }

    @Override
    public Boolean run(final Session<?> session) throws ch.cyberduck.core.exception.BackgroundException {
        final Thread current = Thread.currentThread();
        final int previous = current.getPriority();
        if(null != priority) {
            current.setPriority(priority.getPriority());
        }
        try {
            return super.run(session);
        }
        finally {
            current.setPriority(previous);
        }
    }
}
