/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AclPermission;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;
import java.util.List;

/**
 * Sets the access control list of files
 */
public class WriteAclWorker extends Worker<Boolean> {
    private final List<Path> files;
    private final Acl acl;
    private final RecursiveCallback<Acl> callback;
    private final ProgressListener listener;

    public WriteAclWorker(final List<Path> files, final Acl acl, final RecursiveCallback<Acl> callback, final ProgressListener listener) {
        this.files = files;
        this.acl = acl;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * @return False when the server has no access control lists
     */
    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final AclPermission feature = session.getFeature(AclPermission.class);
        if(null == feature) {
            return false;
        }
        for(Path file : files) {
            this.write(session, feature, file);
        }
        return true;
    }

    private void write(final Session<?> session, final AclPermission feature, final Path file) throws BackgroundException {
        this.verify();
        listener.message(MessageFormat.format(LocaleFactory.localizedString("Changing permission of {0} to {1}", "Status"),
                file.getName(), acl));
        feature.setPermission(file, new TransferStatus().setAcl(acl));
        file.attributes().setAcl(acl);
        if(file.isDirectory() && !file.isSymbolicLink() && callback.recurse(file, acl)) {
            for(Path child : session.getFeature(ListService.class).list(file, new DisabledListProgressListener())) {
                this.write(session, feature, child);
            }
        }
    }

    @Override
    public Boolean initialize() {
        return false;
    }
}
