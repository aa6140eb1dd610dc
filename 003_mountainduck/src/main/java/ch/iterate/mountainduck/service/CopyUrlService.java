/*
 * Contract for handing a set of descriptive URLs to a destination; an implementation may signal
 * cancellation by throwing.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.exception.ConnectionCanceledException;

public interface CopyUrlService {

    void open(DescriptiveUrlBag urls) throws ConnectionCanceledException;
}
