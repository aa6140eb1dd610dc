/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.transfer.download.AbstractDownloadFilter;
import ch.cyberduck.core.transfer.download.DownloadFilterOptions;
import ch.cyberduck.core.transfer.symlink.DisabledDownloadSymlinkResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Download of files and folders from the server to the local disk
 */
public class DownloadTransfer extends Transfer {
    private static final Logger log = LogManager.getLogger(DownloadTransfer.class.getName());

    public DownloadTransfer(final Host host, final Path file, final Local local) {
        this(host, Collections.singletonList(new TransferItem(file, local)));
    }

    public DownloadTransfer(final Host host, final List<TransferItem> roots) {
        super(host, roots);
    }

    @Override
    public Type getType() {
        return Type.download;
    }

    @Override
    public TransferAction action(final Session<?> source, final Session<?> destination, final boolean resumeRequested, final boolean reloadRequested,
                                 final TransferPrompt prompt, final ListProgressListener listener) throws BackgroundException {
        if(resumeRequested) {
            return TransferAction.resume;
        }
        // reloadRequested is ignored here and any existing local root prompts. The library first
        // takes the action from its download settings and asks only when that action is callback.
        for(TransferItem item : roots) {
            if(null != item.local && item.local.exists()) {
                // Ask what to do with the existing local file
                return prompt.prompt(item);
            }
        }
        return TransferAction.overwrite;
    }

    @Override
    public AbstractDownloadFilter filter(final Session<?> source, final Session<?> destination, final TransferAction action, final ProgressListener listener) {
        final DownloadFilterOptions options = new DownloadFilterOptions(host);
        final AttributesFinder attributes = source.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(source));
        return new AbstractDownloadFilter(new DisabledDownloadSymlinkResolver(), source, attributes, options) {
            @Override
            public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
                switch(action) {
                    case skip:
                        return !local.exists();
                    case comparison:
                        if(local.exists() && file.isFile()) {
                            // Skip when size and modification date are equal
                            final long size = local.attributes().getSize();
                            final long modified = local.attributes().getModificationDate();
                            return size != file.attributes().getSize() || modified != file.attributes().getModificationDate();
                        }
                        return super.accept(file, local, parent, progress);
                    default:
                        return super.accept(file, local, parent, progress);
                }
            }

            @Override
            public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
                final TransferStatus status = super.prepare(file, local, parent, progress);
                if(action == TransferAction.resume && file.isFile() && status.isExists()) {
                    final long offset = local.attributes().getSize();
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
        final AttributedList<Path> list = session.getFeature(ListService.class).list(remote, listener);
        final List<TransferItem> children = new ArrayList<>();
        for(Path child : list) {
            children.add(new TransferItem(child, LocalFactory.get(local, child.getName())));
        }
        return children;
    }

    @Override
    public void transfer(final Session<?> session, final Path file, final Local local, final TransferOptions options, final TransferStatus status,
                         final ConnectionCallback prompt, final ProgressListener progress, final StreamListener listener) throws BackgroundException {
        if(file.isDirectory()) {
            try {
                Files.createDirectories(Paths.get(local.getAbsolute()));
            }
            catch(IOException e) {
                throw new AccessDeniedException(e.getMessage(), e);
            }
            status.setComplete();
            return;
        }
        progress.message(String.format("Downloading %s", file.getName()));
        final java.nio.file.Path parent = Paths.get(local.getAbsolute()).getParent();
        if(null != parent) {
            try {
                Files.createDirectories(parent);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
        final Read read = session.getFeature(Read.class);
        final InputStream in = read.read(file, status, prompt);
        final OutputStream out = local.getOutputStream(status.isAppend());
        log.debug("Download {} to {} with status {}", file, local, status);
        new StreamCopier(status, status)
                .withLimit(status.getLength() > 0 ? status.getLength() : -1L)
                .withListener(new StreamListener() {
                    @Override
                    public void recv(final long bytes) {
                        addTransferred(bytes);
                        listener.recv(bytes);
                    }

                    @Override
                    public void sent(final long bytes) {
                        listener.sent(bytes);
                    }
                })
                .transfer(in, out);
    }
}
