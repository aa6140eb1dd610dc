/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.ID;

/**
 * Progress of an operation; what is set reads back. Published progress is listed in the host's
 * progress registry.
 */
public class NSProgress extends NSObject {
    private static final java.util.Set<NSProgress> published = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private volatile long totalUnitCount;
    private volatile long completedUnitCount;
    private volatile String kind;
    private volatile String fileOperationKind;
    private volatile boolean cancellable;
    private volatile boolean pausable;
    private volatile ID cancellationHandler;

    protected NSProgress() {
    }

    public static NSProgress discreteProgressWithTotalUnitCount(final long unitCount) {
        final NSProgress progress = new NSProgress();
        progress.totalUnitCount = unitCount;
        return progress;
    }

    public void setTotalUnitCount(final long count) {
        this.totalUnitCount = count;
    }

    public void setCompletedUnitCount(final long count) {
        this.completedUnitCount = count;
    }

    public void setKind(final String kind) {
        this.kind = kind;
    }

    public void setFileOperationKind(final String kind) {
        this.fileOperationKind = kind;
    }

    public void setCancellable(final boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setPausable(final boolean pausable) {
        this.pausable = pausable;
    }

    /**
     * The handler is only stored and never invoked here; Foundation calls it on cancellation.
     */
    public void registerCancellationHandler(final ID handler) {
        this.cancellationHandler = handler;
    }

    /**
     * Only adds to a set in this process; Foundation makes published progress visible to other
     * processes.
     */
    public void publish() {
        published.add(this);
    }

    public void unpublish() {
        published.remove(this);
    }

    @Override
    public String toString() {
        return String.format("NSProgress{%d/%d %s}", completedUnitCount, totalUnitCount, kind);
    }
}
