package ch.iterate.mountainduck.sync.indexer;

import java.util.concurrent.Callable;

/**
 * Task with the same priority semantics as PriorityFutureTask
 *
 */
public interface PriorityCallable<T> extends Callable<T>, Comparable<PriorityCallable<T>> {
    /**
     * Ordering comes from compareTo, which implementations define.
     */
    @Override
    T call() throws Exception;
}
