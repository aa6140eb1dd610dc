/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Running and cancel state of an action
 */
public interface BackgroundActionState {
    /**
     * State that is running and never canceled
     */
    BackgroundActionState running = new BackgroundActionState() {
        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    };

    boolean isCanceled();

    default boolean isRunning() {
        return !this.isCanceled();
    }
}
