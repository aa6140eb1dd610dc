/*
 * Renames a path on a mounted filesystem, with special handling for paths held only as local
 * buffers and marked temporary. A marked source moved to a name that is no longer temporary is
 * uploaded from its buffer; a directory is recreated and each buffered child uploaded. If the new
 * name still matches the temporary pattern, only the mark moves. A remote file renamed to a
 * temporary name is downloaded into a buffer, marked, and deleted remotely unless skipmove
 * matches. Other moves use the inherited remote rename and carry marks of buffered children
 * across; cleanup then copies attributes to each target and swaps cache entries, parents first.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.SessionPoolFactory;
import ch.cyberduck.core.StaticPermission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.worker.MoveWorker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemMoveWorker extends MoveWorker {
    private static final Logger log = LogManager.getLogger(FilesystemMoveWorker.class.getName());

    private final SessionFilesystemOperations<?> fs;
    private final FilesystemBuffers buffers;
    private final FilesystemCache cache;
    private final Path file;
    private final Path target;
    private final FilesystemFilenameBlacklist temporary;
    private final TemporaryFileMarker marker;

    public FilesystemMoveWorker(final Controller controller,
                                final SessionFilesystemOperations<?> fs,
                                final FilesystemBuffers buffers,
                                final FilesystemCache cache,
                                final Path file, final Path target,
                                final FilesystemFilenameBlacklist temporary,
                                final TemporaryFileMarker marker) {
        // Stateful protocols get a new session pool from the controller rather than the
        // filesystem's pool. A target that is already marked temporary gets the disabled cache.
        super(Collections.singletonMap(file, target),
            fs.getHost().getProtocol().getStatefulness() == Protocol.Statefulness.stateful ?
                SessionPoolFactory.create(controller, fs.getHost()) : fs.getPool(),
            marker.contains(target) ? FilesystemCache.disabled : cache, controller, LoginCallbackFactory.get(controller));
        this.fs = fs;
        this.buffers = buffers;
        this.cache = cache;
        this.file = file;
        this.target = target;
        this.temporary = temporary;
        this.marker = marker;
    }

    protected String getLockId(final Path file) {
        // Returns null when the filesystem has no Lock feature, otherwise the lock id it holds for
        // the file.
        if(null == fs.getFeature(Lock.class)) {
            return null;
        }
        return fs.getLock(file);
    }

    @Override
    public Map<Path, Path> run(final Session<?> session) throws BackgroundException {
        // A marked source exists only as a local buffer, so no remote rename is done in this
        // branch.
        if(marker.contains(file)) {
            if(file.isFile()) {
                if(temporary.contains(target)) {
                    // Ignore in case still contains temporary pattern in filename
                    marker.set(target);
                }
                else {
                    // Looks up the source's existing buffer, keyed by the protocol's case
                    // sensitivity, and uploads it under the new name.
                    this.write(buffers.get(new FilesystemCacheReference(file, fs.getHost().getProtocol().getCaseSensitivity())),
                        target);
                }
            }
            else {
                if(temporary.contains(target)) {
                    // Ignore in case still contains temporary pattern in filename
                    marker.set(target);
                }
                else {
                    log.info("Upload previous temporary directory {} to {}", file, target);
                    return this.write(file, target);
                }
            }
            // The single pair lets cleanup move attributes and the cache entry and drop the source
            // mark.
            return Collections.singletonMap(file, target);
        }
        // A remote file renamed to a temporary name is pulled into a buffer keyed by the target,
        // limited to the source's size.
        if(file.isFile() && temporary.contains(target)) {
            this.read(file, buffers.getOrCreate(new FilesystemCacheReference(target, fs.getHost().getProtocol().getCaseSensitivity())).withLimit(file.attributes().getSize()));
            // Mark as temporary
            marker.set(target);
            // For skipmove names the remote file is kept and only the parent listing is
            // invalidated; otherwise the remote file is deleted, because the content now lives in
            // the target's buffer.
            if(FilesystemFilenameBlacklist.skipmove.contains(file)) {
                log.warn("Skip deleting file {} on remote which is renamed to filename {} matching temporary pattern", file, target);
                fs.invalidate(file.getParent());
            }
            else {
                fs.delete(file, false);
            }
            return Collections.singletonMap(file, target);
        }
        // Reached only when neither source nor target involves the temporary handling above.
        if(!this.isSupported(session, file, target)) {
            throw new UnsupportedException(MessageFormat.format(LocaleFactory.localizedString("Cannot rename {0}", "Error"), file.getName())).withFile(file);
        }
        final Map<Path, Path> result = super.run(session);
        // Handle child paths in cache
        if(file.isDirectory()) {
            for(Path f : this.list(file)) {
                if(marker.contains(f)) {
                    final Path t = new Path(target, f.getName(), f.getType(), f.attributes());
                    marker.set(t);
                    result.put(f, t);
                }
            }
        }
        return result;
    }

    private boolean isSupported(final Session<?> session, final Path file, final Path target) {
        // Asks the session's Move feature whether this file can be moved to this target.
        if(!session.getFeature(Move.class).isSupported(file, Optional.of(target))) {
            log.warn("Rename {} to {} supported", file.getName(), target.getName());
            return false;
        }
        return true;
    }

    @Override
    public void cleanup(final Map<Path, Path> result) {
        // The sort puts each parent before its children: a key that is a child of the other
        // compares as greater, and unrelated keys compare equal.
        for(Map.Entry<Path, Path> entry : result.entrySet().stream().sorted(new Comparator<Map.Entry<Path, Path>>() {
            @Override
            public int compare(final Map.Entry<Path, Path> o1, final Map.Entry<Path, Path> o2) {
                if(o1.getKey().isChild(o2.getKey())) {
                    // Process parent nodes first
                    return 1;
                }
                if(o2.getKey().isChild(o1.getKey())) {
                    return -1;
                }
                return 0;
            }
        }).collect(Collectors.toList())) {
            final Path source = entry.getKey();
            final Path target = entry.getValue();
            final PathAttributes attr = target.attributes();
            attr.setSize(source.attributes().getSize());
            // EMPTY values are kept as the shared sentinels; other ACLs and permissions are copied
            // into new objects for the target.
            attr.setAcl(source.attributes().getAcl() == Acl.EMPTY ? Acl.EMPTY : new Acl(source.attributes().getAcl()));
            attr.setPermission(source.attributes().getPermission() == Permission.EMPTY ? Permission.EMPTY : new StaticPermission(source.attributes().getPermission()));
            attr.setChecksum(new Checksum(source.attributes().getChecksum()));
            attr.setMetadata(new HashMap<>(source.attributes().getMetadata()));
            attr.setAccessedDate(source.attributes().getAccessedDate());
            attr.setModificationDate(source.attributes().getModificationDate());
            // Moves the cache entry from source to target after the target's attributes are filled
            // in.
            cache.swap(source, target);
            // Remove marker for source
            marker.remove(source);
        }
        super.cleanup(result);
    }

    /**
     * @param source Source to file
     * @param target Buffer to write to
     */
    private void read(final Path source, final MarkerBuffer target) throws BackgroundException {
        // Opens the remote source for reading and closes it in read mode once copied.
        log.info("Download file {} to {}", file, this.target);
        // Open
        fs.open(source, EnumSet.of(FilesystemCallbacks.Mode.read), source.attributes().getSize(), Application.notfound);
        // Transfer
        final InputStream in = fs.read(source, file.attributes().getSize(), 0L);
        // Copies the whole remote stream into the buffer, between an open and a close that both
        // use read mode.
        new StreamCopier(StreamCancelation.noop, StreamProgress.noop).transfer(in, target.getOutputStream());
        // Close
        fs.close(source, FilesystemCallbacks.Mode.read, Application.notfound);
    }

    /**
     * Opens the target to truncate and write the buffer's length, copies attributes from the
     * source file field onto the target, streams the buffer out, then closes the target in write
     * mode.
     */
    private void write(final MarkerBuffer source, final Path target) throws BackgroundException {
        log.info("Upload previous temporary file {} with buffer {} to {}", file, source, target);
        // Open
        fs.open(target, EnumSet.of(FilesystemCallbacks.Mode.write_truncate), source.length(), Application.notfound);
        // Copy properties
        final PathAttributes attr = target.attributes();
        attr.setModificationDate(file.attributes().getModificationDate());
        // Permission and ACL follow the same EMPTY sentinel rule as in cleanup.
        attr.setPermission(file.attributes().getPermission() == Permission.EMPTY ? Permission.EMPTY : new StaticPermission(file.attributes().getPermission()));
        attr.setAcl(file.attributes().getAcl() == Acl.EMPTY ? Acl.EMPTY : new Acl(file.attributes().getAcl()));
        attr.setCustom(file.attributes().getCustom());
        // Write
        final OutputStream out = fs.write(target, source.length(), 0L);
        new StreamCopier(StreamCancelation.noop, StreamProgress.noop).transfer(source.getInputStream(), out);
        // Close
        fs.close(target, FilesystemCallbacks.Mode.write, Application.notfound);
    }

    /**
     * Recreates a buffered directory tree under the target and returns every source with its new
     * path, the directory included. Example: moving temporary a with buffered a/x and a/b/y to c
     * yields a→c, a/x→c/x, a/b→c/b and a/b/y→c/b/y.
     */
    private Map<Path, Path> write(final Path source, final Path target) throws BackgroundException {
        log.debug("Create directory {}", target);
        fs.mkdir(target);
        // Return the target directory itself
        Map<Path, Path> result = new HashMap<Path, Path>(Collections.singletonMap(source, target));
        for(Path f : this.list(source)) {
            // Built without attributes; for files, write then sets them from the source file
            // field.
            final Path renamed = new Path(target, f.getName(), f.getType());
            if(f.isFile()) {
                this.write(buffers.get(new FilesystemCacheReference(f, fs.getHost().getProtocol().getCaseSensitivity())), renamed);
                result.put(f, renamed);
            }
            else {
                result.putAll(this.write(f, renamed));
            }
        }
        return result;
    }

    /**
     * Children come from the local buffers, not from a remote listing, so only locally held
     * children appear.
     */
    private List<Path> list(final Path folder) {
        log.debug("List children for file {} with local only state in cache", folder);
        return buffers.find(new FilesystemCacheReference(folder, fs.getHost().getProtocol().getCaseSensitivity()))
            .stream().map(FilesystemCacheReference::getFile)
            .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemMoveWorker{");
        sb.append("fs=").append(fs);
        sb.append(", file=").append(file);
        sb.append(", target=").append(target);
        sb.append('}');
        return sb.toString();
    }
}
