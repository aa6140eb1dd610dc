/*
 * Base for tasks that carry a thread pool priority and a directory, with call left to subclasses.
 * Tasks compare by priority, highest first, and are equal when their directories have the same
 * absolute path.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;

import java.util.Objects;

public abstract class ThreadPoolPriorityCallable implements PriorityCallable<Void> {
    private final ThreadPool.Priority priority;
    private final Path directory;

    public ThreadPoolPriorityCallable(final ThreadPool.Priority priority, final Path directory) {
        this.priority = priority;
        this.directory = directory;
    }

    @Override
    public int compareTo(PriorityCallable<Void> o) {
        // Higher priority first
        return -priority.compareTo(((ThreadPoolPriorityCallable) o).priority);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof ThreadPoolPriorityCallable)) {
            return false;
        }

        final ThreadPoolPriorityCallable that = (ThreadPoolPriorityCallable) o;

        // Equality ignores priority, so two tasks for the same directory with different priorities
        // are equal yet do not compare as 0.
        return Objects.equals(directory.getAbsolute(), that.directory.getAbsolute());
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ThreadPoolPriorityCallable{");
        sb.append("priority=").append(priority);
        sb.append(", directory=").append(directory);
        sb.append('}');
        return sb.toString();
    }
}
