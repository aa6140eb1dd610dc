/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.ExportFile;
import org.dcache.nfs.vfs.VirtualFileSystem;
import org.dcache.oncrpc4j.rpc.OncRpcException;
import org.dcache.oncrpc4j.rpc.RpcCall;
import org.dcache.oncrpc4j.rpc.RpcDispatchable;
import org.dcache.oncrpc4j.xdr.XdrVoid;

/**
 * NFSv4.1 program registered with the RPC service. The stand-in does not decode NFS: it answers the
 * NULL procedure (a ping) and fails every other procedure with PROC_UNAVAIL. File operations reach
 * the file system by calling the {@link VirtualFileSystem} given to the builder directly.
 */
public class NFSServerV41 implements RpcDispatchable {
    private static final Logger log = LogManager.getLogger(NFSServerV41.class.getName());

    private static final int PROC_NULL = 0;

    /**
     * The executor and state handler are only stored, while nfs4j runs each COMPOUND operation
     * through the executor and keeps client state in the handler.
     */
    private final OperationExecutor executor;
    private final VirtualFileSystem vfs;
    private final NFSv4StateHandler stateHandler;
    private final ExportFile exports;
    private final String implementationName;
    private final String implementationDomain;

    private NFSServerV41(final Builder builder) {
        this.executor = builder.executor;
        this.vfs = builder.vfs;
        this.stateHandler = builder.stateHandler;
        this.exports = builder.exports;
        this.implementationName = builder.implementationName;
        this.implementationDomain = builder.implementationDomain;
    }

    @Override
    public void dispatchOncRpcCall(final RpcCall call) throws OncRpcException, IOException {
        // In nfs4j, procedure 1, COMPOUND, carries every NFSv4 operation; here it falls through to
        // the failure below like any other number.
        if(call.getProcedure() == PROC_NULL) {
            call.reply(XdrVoid.XDR_VOID);
            return;
        }
        log.warn("Procedure {} not available in {}", call.getProcedure(), this);
        call.failProcedureUnavailable();
    }

    @Override
    public String toString() {
        return "NFSServerV41{implementation=" + implementationName + "@" + implementationDomain
                + ", vfs=" + vfs + ", exports=" + exports + '}';
    }

    public static class Builder {
        private OperationExecutor executor;
        private VirtualFileSystem vfs;
        private NFSv4StateHandler stateHandler;
        private ExportFile exports;
        private String implementationName;
        private String implementationDomain;

        public Builder withOperationExecutor(final OperationExecutor executor) {
            this.executor = executor;
            return this;
        }

        public Builder withVfs(final VirtualFileSystem vfs) {
            this.vfs = vfs;
            return this;
        }

        public Builder withStateHandler(final NFSv4StateHandler stateHandler) {
            this.stateHandler = stateHandler;
            return this;
        }

        public Builder withExportTable(final ExportFile exports) {
            this.exports = exports;
            return this;
        }

        public Builder withImplementationName(final String implementationName) {
            this.implementationName = implementationName;
            return this;
        }

        public Builder withImplementationDomain(final String implementationDomain) {
            this.implementationDomain = implementationDomain;
            return this;
        }

        public NFSServerV41 build() {
            if(null == vfs) {
                throw new IllegalStateException("No file system");
            }
            if(null == exports) {
                throw new IllegalStateException("No export table");
            }
            return new NFSServerV41(this);
        }
    }
}
