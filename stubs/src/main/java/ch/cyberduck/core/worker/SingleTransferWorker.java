/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferErrorCallback;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferPrompt;
import ch.cyberduck.core.transfer.TransferSpeedometer;

/**
 * Transfer with one session
 */
public class SingleTransferWorker extends AbstractTransferWorker {
    private final Session<?> source;
    private final Session<?> destination;

    /**
     * @param source      Session for the files, or null to use the one of the run
     * @param destination Second session for copies between servers, may be null
     */
    public SingleTransferWorker(final Session<?> source, final Session<?> destination, final Transfer transfer,
                                final TransferOptions options, final TransferSpeedometer meter, final TransferPrompt prompt,
                                final TransferErrorCallback error, final ProgressListener progress, final StreamListener stream,
                                final LoginCallback login, final NotificationService notification) {
        super(transfer, options, meter, prompt, error, login, progress, stream, notification);
        this.source = source;
        this.destination = destination;
    }

    @Override
    protected Session<?> source(final Session<?> session) {
        // Prefer the session borrowed for the run
        return null != session ? session : source;
    }
}
