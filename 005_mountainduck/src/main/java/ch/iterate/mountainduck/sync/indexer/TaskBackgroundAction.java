/*
 * Adapts a PriorityCallable to the background action API. run delegates to the task's call and
 * converts its failures, while equality, hash and string form all come from the wrapped task
 * alone.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.AbstractBackgroundAction;

import java.util.Objects;

/**
 * Registry entry for a task submitted to an indexer pool. Equal for equal tasks, so the registry
 * finds a task already submitted for the same path.
 */
public class TaskBackgroundAction extends AbstractBackgroundAction<Void> {

    private final PriorityCallable<Void> task;

    public TaskBackgroundAction(final PriorityCallable<Void> task) {
        this.task = task;
    }

    public PriorityCallable<Void> getTask() {
        return task;
    }

    @Override
    public Void run() throws BackgroundException {
        try {
            return task.call();
        }
        catch(BackgroundException e) {
            // Rethrown as it is, so callers see the original exception rather than one wrapped a
            // second time.
            throw e;
        }
        catch(Exception e) {
            // Every other checked or runtime exception is wrapped, with the original kept as its
            // cause.
            throw new BackgroundException(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // instance, even when both wrap the same task.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final TaskBackgroundAction that = (TaskBackgroundAction) o;
        // Objects.equals accepts a null task: two wrappers of null are equal, and hashCode then
        // returns 0 for both.
        return Objects.equals(task, that.task);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(task);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TaskBackgroundAction{");
        sb.append("task=").append(task);
        sb.append('}');
        return sb.toString();
    }
}
