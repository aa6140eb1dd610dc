/*
 * Translates ONC RPC exceptions into the error type used for background tasks.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.AbstractExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.InteroperabilityException;

import org.dcache.oncrpc4j.rpc.OncRpcException;

public class RpcExceptionMappingService extends AbstractExceptionMappingService<OncRpcException> {

    @Override
    public BackgroundException map(final OncRpcException e) {
        // Every RPC failure becomes an interoperability error, keeping its message and the
        // original exception as cause.
        return new InteroperabilityException(e.getMessage(), e);
    }
}
