/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.formatter.SizeFormatterFactory;

import java.text.MessageFormat;

/**
 * Throughput of a transfer since the last reading
 */
public class TransferSpeedometer {
    private final Transfer transfer;

    private long last = System.currentTimeMillis();
    private long transferred;

    public TransferSpeedometer(final Transfer transfer) {
        this.transfer = transfer;
        this.transferred = transfer.getTransferred();
    }

    /**
     * @param plain Bytes as plain numbers instead of formatted sizes
     * @return Bytes transferred, total and the rate since the last call
     */
    public synchronized TransferProgress getStatus(final boolean plain) {
        final long now = System.currentTimeMillis();
        final long current = transfer.getTransferred();
        final long size = transfer.getSize();
        final long elapsed = now - last;
        final double speed = elapsed > 0 ? (current - transferred) * 1000D / elapsed : 0D;
        last = now;
        transferred = current;
        final String progress;
        if(plain) {
            progress = MessageFormat.format(LocaleFactory.localizedString("{0} of {1}", "Status"),
                    String.valueOf(current), String.valueOf(size));
        }
        else {
            progress = MessageFormat.format(LocaleFactory.localizedString("{0} of {1} ({2}/sec)", "Status"),
                    SizeFormatterFactory.get().format(current), SizeFormatterFactory.get().format(size),
                    SizeFormatterFactory.get().format((long) speed));
        }
        return new TransferProgress(size, current, progress, speed);
    }

    /**
     * Start measuring anew
     */
    public synchronized void reset() {
        last = System.currentTimeMillis();
        transferred = transfer.getTransferred();
    }
}
