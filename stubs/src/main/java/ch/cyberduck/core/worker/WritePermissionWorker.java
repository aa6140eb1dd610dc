/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;
import java.util.List;

/**
 * Sets the Unix permission of files
 */
public class WritePermissionWorker extends Worker<Boolean> {
    private final List<Path> files;
    private final Permission permission;
    private final RecursiveCallback<Permission> callback;
    private final ProgressListener listener;

    public WritePermissionWorker(final List<Path> files, final Permission permission,
                                 final RecursiveCallback<Permission> callback, final ProgressListener listener) {
        this.files = files;
        this.permission = permission;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * @return False when the server has no Unix permissions
     */
    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final UnixPermission feature = session.getFeature(UnixPermission.class);
        if(null == feature) {
            return false;
        }
        for(Path file : files) {
            this.write(session, feature, file);
        }
        return true;
    }

    private void write(final Session<?> session, final UnixPermission feature, final Path file) throws BackgroundException {
        this.verify();
        listener.message(MessageFormat.format(LocaleFactory.localizedString("Changing permission of {0} to {1}", "Status"),
                file.getName(), permission));
        feature.setUnixPermission(file, new TransferStatus().setPermission(permission));
        file.attributes().setPermission(permission);
        if(file.isDirectory() && !file.isSymbolicLink() && callback.recurse(file, permission)) {
            for(Path child : session.getFeature(ListService.class).list(file, new DisabledListProgressListener())) {
                this.write(session, feature, child);
            }
        }
    }

    @Override
    public Boolean initialize() {
        return false;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Changing permission of {0} to {1}", "Status"),
                files.isEmpty() ? "" : files.get(0).getName(), permission);
    }
}
