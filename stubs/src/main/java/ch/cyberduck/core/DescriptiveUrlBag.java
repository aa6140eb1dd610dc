/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * URLs of a file without duplicates in the order added
 */
public class DescriptiveUrlBag extends LinkedHashSet<DescriptiveUrl> {

    public DescriptiveUrlBag() {
        super();
    }

    public DescriptiveUrlBag(final Collection<DescriptiveUrl> urls) {
        super(urls);
    }

    /**
     * @return URLs of the given kinds
     */
    public DescriptiveUrlBag filter(final DescriptiveUrl.Type... types) {
        final List<DescriptiveUrl.Type> filter = Arrays.asList(types);
        final DescriptiveUrlBag filtered = new DescriptiveUrlBag();
        for(DescriptiveUrl url : this) {
            if(filter.contains(url.getType())) {
                filtered.add(url);
            }
        }
        return filtered;
    }
}
