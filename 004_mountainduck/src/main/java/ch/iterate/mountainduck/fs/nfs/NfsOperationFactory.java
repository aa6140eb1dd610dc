package ch.iterate.mountainduck.fs.nfs;

import org.dcache.nfs.v4.OperationExecutor;

/**
 * Runs the operations of NFSv4.1 compound requests for the server against the file system
 * delegate, which also keeps the open state of files between OPEN and CLOSE.
 */
public class NfsOperationFactory implements OperationExecutor {

    private final NfsVirtualFileSystem delegate;

    public NfsOperationFactory(final NfsVirtualFileSystem delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NfsOperationFactory{");
        sb.append("delegate=").append(delegate);
        sb.append('}');
        return sb.toString();
    }
}
