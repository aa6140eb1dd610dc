package ch.iterate.mountainduck.fs.nfs;

import org.dcache.nfs.v4.OperationExecutor;

/**
 * The operation executor that the mount hands to the NFSv4.1 server, naming the file system delegate that the
 * operations of compound requests run against. It carries no operations of its own: the server, and not this class,
 * would run them.
 */
public class NfsOperationFactory implements OperationExecutor {

    private final NfsVirtualFileSystem delegate;

    public NfsOperationFactory(final NfsVirtualFileSystem delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NfsOperationFactory{");
        // The executor's text names only the delegate, so it reads as much as the delegate's own
        // toString gives.
        sb.append("delegate=").append(delegate);
        sb.append('}');
        return sb.toString();
    }
}
