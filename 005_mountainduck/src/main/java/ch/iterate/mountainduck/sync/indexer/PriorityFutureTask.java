/*
 * A FutureTask that orders itself by the callable it wraps, so a priority queue of these tasks
 * follows the callables' own compareTo order.
 */
package ch.iterate.mountainduck.sync.indexer;

import java.util.concurrent.FutureTask;

public class PriorityFutureTask<E> extends FutureTask<E> implements Comparable<PriorityFutureTask<E>> {
    private final PriorityCallable<E> c;

    public PriorityFutureTask(PriorityCallable<E> callable) {
        super(callable);
        this.c = callable;
    }

    @Override
    public int compareTo(PriorityFutureTask<E> other) {
        return c.compareTo(other.c);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PriorityFutureTask{");
        sb.append("c=").append(c);
        sb.append('}');
        return sb.toString();
    }
}
