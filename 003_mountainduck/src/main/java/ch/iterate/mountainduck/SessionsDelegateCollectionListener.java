/*
 * Forwards host removal and change events to a delegate host collection, passing on a change only
 * when the delegate already contains that host.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.AbstractCollectionListener;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;

public class SessionsDelegateCollectionListener
        extends AbstractCollectionListener<Host> {
    private final AbstractHostCollection delegate;

    public SessionsDelegateCollectionListener(AbstractHostCollection delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void collectionItemRemoved(final Host removed) {
        delegate.collectionItemRemoved(removed);
    }

    @Override
    public void collectionItemChanged(final Host changed) {
        // Unlike removals, which are forwarded unconditionally, changes reach the delegate only
        // for hosts it holds.
        if(delegate.contains(changed)) {
            delegate.collectionItemChanged(changed);
        }
    }
}
