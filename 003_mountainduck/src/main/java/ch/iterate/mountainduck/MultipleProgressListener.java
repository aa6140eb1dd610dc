/*
 * Sends each progress message to every listener given to the constructor, in the order given.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.ProgressListener;

public class MultipleProgressListener implements ProgressListener {

    private final ProgressListener[] targets;

    public MultipleProgressListener(ProgressListener... targets) {
        // The varargs array is stored as passed and is not copied.
        this.targets = targets;
    }

    @Override
    public void message(String message) {
        for(ProgressListener p : targets) {
            p.message(message);
        }
    }
}
