package ch.iterate.mountainduck.sync.quota;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Tree set holding at most limit elements, keeping the ones that sort first and evicting from the
 * end.
 */
class LimitedTreeSet<E> extends TreeSet<E> {

    private final long limit;
    private final Comparator<E> comparator;

    public LimitedTreeSet(final long limit, final Comparator<E> comparator) {
        super(comparator);
        this.limit = limit;
        this.comparator = comparator;
    }

    @Override
    public boolean add(E p) {
        final int current = this.size();
        if(current > 0) {
            if(current >= limit) {
                E lowest = this.last();
                if(comparator.compare(p, lowest) >= 0) {
                    // No modification as candidate is after last element
                    return false;
                }
                // Evict last element to make room for the candidate
                this.remove(lowest);
            }
        }
        return super.add(p);
    }
}
