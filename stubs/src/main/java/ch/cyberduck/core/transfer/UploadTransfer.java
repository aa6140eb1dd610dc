/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.MultipartWrite;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.symlink.DisabledUploadSymlinkResolver;
import ch.cyberduck.core.transfer.upload.AbstractUploadFilter;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Upload of files and folders from the local disk to the server
 */
public class UploadTransfer extends Transfer {
    private static final Logger log = LogManager.getLogger(UploadTransfer.class.getName());

    /**
     * Local files to include
     */
    private final Filter<Local> include;

    public UploadTransfer(final Host host, final Path file, final Local local) {
        this(host, java.util.Collections.singletonList(new TransferItem(file, local)));
    }

    public UploadTransfer(final Host host, final List<TransferItem> roots) {
        this(host, roots, null);
    }

    public UploadTransfer(final Host host, final List<TransferItem> roots, final Filter<Local> include) {
        super(host, roots);
        this.include = include;
    }

    @Override
    public Type getType() {
        return Type.upload;
    }

    @Override
    public TransferAction action(final Session<?> source, final Session<?> destination, final boolean resumeRequested, final boolean reloadRequested,
                                 final TransferPrompt prompt, final ListProgressListener listener) throws BackgroundException {
        if(resumeRequested) {
            return TransferAction.resume;
        }
        final Find find = source.getFeature(Find.class, new DefaultFindFeature(source));
        for(TransferItem item : roots) {
            if(find.find(item.remote)) {
                // Ask what to do with the existing remote file
                return prompt.prompt(item);
            }
        }
        // The reload flag is ignored here and no configured default action is read, so when no
        // root exists remotely this always returns overwrite. The library's upload transfer
        // instead takes its default action from the preferences, using a separate reload setting
        // when reload is requested.
        return TransferAction.overwrite;
    }

    @Override
    public AbstractUploadFilter filter(final Session<?> source, final Session<?> destination, final TransferAction action, final ProgressListener listener) {
        final UploadFilterOptions options = new UploadFilterOptions(host);
        return new AbstractUploadFilter(new DisabledUploadSymlinkResolver(), source,
                source.getFeature(Find.class, new DefaultFindFeature(source)),
                source.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(source)), options) {
            @Override
            public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
                if(action == TransferAction.skip) {
                    if(find.find(file)) {
                        return false;
                    }
                }
                return super.accept(file, local, parent, progress);
            }

            @Override
            public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
                final TransferStatus status = super.prepare(file, local, parent, progress);
                if(action == TransferAction.resume && file.isFile() && status.isExists()) {
                    final long offset = status.getRemote().getSize();
                    if(offset > 0 && offset < status.getLength()) {
                        status.setAppend(true).setOffset(offset).setLength(status.getLength() - offset);
                    }
                }
                return status;
            }
        };
    }

    @Override
    public List<TransferItem> list(final Session<?> session, final Path remote, final Local local, final ListProgressListener listener) throws BackgroundException {
        final List<TransferItem> children = new ArrayList<>();
        try(DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(Paths.get(local.getAbsolute()))) {
            for(java.nio.file.Path child : stream) {
                final Local l = LocalFactory.get(local, child.getFileName().toString());
                if(null != include && !include.accept(l)) {
                    continue;
                }
                children.add(new TransferItem(new Path(remote, child.getFileName().toString(),
                        Files.isDirectory(child) ? EnumSet.of(Path.Type.directory) : EnumSet.of(Path.Type.file)), l));
            }
        }
        catch(IOException e) {
            throw new AccessDeniedException(e.getMessage(), e);
        }
        return children;
    }

    @Override
    public void transfer(final Session<?> session, final Path file, final Local local, final TransferOptions options, final TransferStatus status,
                         final ConnectionCallback prompt, final ProgressListener progress, final StreamListener listener) throws BackgroundException {
        if(file.isDirectory()) {
            if(!status.isExists()) {
                final Path folder = session.getFeature(Directory.class).mkdir(file, new TransferStatus(status));
                status.setResponse(folder.attributes());
            }
            status.setComplete();
            return;
        }
        progress.message(String.format("Uploading %s", file.getName()));
        Write<?> write = session.getFeature(MultipartWrite.class);
        if(null == write) {
            write = session.getFeature(Write.class);
        }
        final InputStream in = local.getInputStream();
        final StatusOutputStream<?> out = write.write(file, status, prompt);
        log.debug("Upload {} to {} with status {}", local, file, status);
        new StreamCopier(status, status)
                .withOffset(status.isAppend() ? status.getOffset() : 0L)
                .withLimit(status.getLength() > 0 ? status.getLength() : -1L)
                .withListener(new StreamListener() {
                    @Override
                    public void recv(final long bytes) {
                        listener.recv(bytes);
                    }

                    @Override
                    public void sent(final long bytes) {
                        addTransferred(bytes);
                        listener.sent(bytes);
                    }
                })
                .transfer(in, out);
        final Object reply = out.getStatus();
        if(reply instanceof PathAttributes) {
            status.setResponse((PathAttributes) reply);
        }
    }
}
