/*
 * Runs each NFS filesystem call on a worker pool with a time limit and, when the limit is hit,
 * answers the NFS client with a delay error instead of blocking it. Every overridden operation
 * packs its arguments into a small Callable whose equals and hashCode compare those arguments, and
 * passes it to wrap. wrap waits up to timeout seconds for the result. On timeout it parks the
 * still-running Future in the futures map under that Callable and throws DelayException. When the
 * client retries with equal arguments, wrap finds the parked Future and waits on it again rather
 * than starting the operation a second time.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultThreadPool;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.security.auth.Subject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.ChimeraNFSException;
import org.dcache.nfs.status.DelayException;
import org.dcache.nfs.v4.xdr.stateid4;
import org.dcache.nfs.vfs.DirectoryStream;
import org.dcache.nfs.vfs.ForwardingFileSystem;
import org.dcache.nfs.vfs.FsStat;
import org.dcache.nfs.vfs.Inode;
import org.dcache.nfs.vfs.Stat;
import org.dcache.nfs.vfs.VirtualFileSystem;

/**
 * Operations overridden with wrap get the time limit; anything not overridden reaches the delegate
 * directly through ForwardingFileSystem, with no time limit and no delay error.
 */
public class NfsJukeboxDelegate extends ForwardingFileSystem implements NfsVirtualFileSystem {
    private static final Logger log = LogManager.getLogger(NfsJukeboxDelegate.class.getName());

    /**
     * Receives every call, whether it is scheduled on the pool or forwarded directly; it is also
     * what delegate() hands to ForwardingFileSystem and what close() closes.
     */
    private final NfsVirtualFileSystem delegate;

    /**
     * Seconds that each wrap call waits on a Future before giving up with a delay error; a retry
     * that finds a parked Future starts a fresh wait of the same length.
     */
    private final int timeout;

    /**
     * Runs the wrapped operations off the caller's thread, so an operation keeps running after the
     * caller has given up on it with a delay error.
     */
    private final ThreadPool executor;

    /**
     * Operations that timed out and are still awaited, keyed by the Callable itself; lookups work
     * only because every Callable here defines equals and hashCode over its arguments. Entries are
     * put only on timeout and removed once a waiting call gets a result or an error. A concurrent
     * map lets calls on different threads read and change it.
     */
    private final Map<Callable, Future> futures = new ConcurrentHashMap<>();

    public NfsJukeboxDelegate(final NfsVirtualFileSystem delegate, final int timeout) {
        this.delegate = delegate;
        this.timeout = timeout;
        // The thread count comes from the preference fs.pool.jukebox.threads and is read once,
        // when this object is built.
        this.executor = new DefaultThreadPool("Jukebox", PreferencesFactory.get().getInteger("fs.pool.jukebox.threads"), ThreadPool.Priority.max, new LoggingUncaughtExceptionHandler());
    }

    @Override
    public FsStat getFsStat() throws IOException {
        // The anonymous Object subclass is declared inside getFsStat, so
        // getEnclosingMethod().getName() yields getFsStat. Every operation uses the same trick to
        // pass its own name to wrap, which uses it only in log messages.
        return this.wrap(new GetFsStatCallable(this.delegate), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Takes no arguments, so any two instances are equal and share one hash: a getFsStat call made
     * while an earlier one is parked after a timeout waits on that same Future.
     */
    private static final class GetFsStatCallable implements Callable<FsStat> {
        private final NfsVirtualFileSystem delegate;

        public GetFsStatCallable(final NfsVirtualFileSystem delegate) {
            this.delegate = delegate;
        }

        @Override
        public FsStat call() throws Exception {
            return delegate.getFsStat();
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }

    @Override
    public void open(final Inode inode, final int mode, final stateid4 stateid) throws IOException {
        this.wrap(new OpenCallable(this.delegate, inode, mode, stateid), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Matches a parked open only when inode, mode and stateid are all equal; a retry that changes
     * any of them schedules a new open.
     */
    private static final class OpenCallable implements Callable<Void> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final int mode;
        private final stateid4 stateid;

        public OpenCallable(final NfsVirtualFileSystem delegate, final Inode inode, final int mode, final stateid4 stateid) {
            this.delegate = delegate;
            this.inode = inode;
            this.mode = mode;
            this.stateid = stateid;
        }

        @Override
        public Void call() throws Exception {
            delegate.open(inode, mode, stateid);
            return null;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            OpenCallable that = (OpenCallable) o;
            return Objects.equals(inode, that.inode) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(stateid, that.stateid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(inode, mode, stateid);
        }
    }

    @Override
    public void close(final Inode inode, final stateid4 stateid) throws IOException {
        this.wrap(new CloseCallable(this.delegate, inode, stateid), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Equality covers inode and stateid, the two values passed to close, so a retried close of the
     * same state finds the parked Future.
     */
    private static final class CloseCallable implements Callable<Void> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final stateid4 stateid;

        public CloseCallable(final NfsVirtualFileSystem delegate, final Inode inode, final stateid4 stateid) {
            this.delegate = delegate;
            this.inode = inode;
            this.stateid = stateid;
        }

        @Override
        public Void call() throws Exception {
            delegate.close(inode, stateid);
            return null;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            CloseCallable that = (CloseCallable) o;
            return Objects.equals(inode, that.inode) &&
                Objects.equals(stateid, that.stateid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(inode, stateid);
        }
    }

    /**
     * Runs on the calling thread without the executor or the timeout, so a slow delegate here
     * blocks the caller and never produces a delay error.
     */
    @Override
    public Path reverse(final Inode inode) throws IOException {
        return this.delegate.reverse(inode);
    }

    /**
     * Also called directly, bypassing wrap and its timeout.
     */
    @Override
    public void invalidate(final Inode inode) throws NotfoundException {
        this.delegate.invalidate(inode);
    }

    /**
     * ForwardingFileSystem sends every operation this class does not override to the object
     * returned here.
     */
    @Override
    protected VirtualFileSystem delegate() {
        return this.delegate;
    }

    @Override
    public Inode create(final Inode parent, final Stat.Type type, final String path, final Subject subject, final int mode) throws IOException {
        return this.wrap(new CreateCallable(this.delegate, parent, type, path, subject, mode), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Equality covers all five arguments, with type compared by ==; a retried create with a
     * different mode or subject is treated as a new operation.
     */
    private static final class CreateCallable implements Callable<Inode> {
        private final NfsVirtualFileSystem delegate;
        private final Inode parent;
        private final Stat.Type type;
        private final String path;
        private final Subject subject;
        private final int mode;

        public CreateCallable(final NfsVirtualFileSystem delegate, final Inode parent, final Stat.Type type, final String path, final Subject subject, final int mode) {
            this.delegate = delegate;
            this.parent = parent;
            this.type = type;
            this.path = path;
            this.subject = subject;
            this.mode = mode;
        }

        @Override
        public Inode call() throws Exception {
            return delegate.create(parent, type, path, subject, mode);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            CreateCallable that = (CreateCallable) o;
            return mode == that.mode &&
                Objects.equals(parent, that.parent) &&
                type == that.type &&
                Objects.equals(path, that.path) &&
                Objects.equals(subject, that.subject);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, type, path, subject, mode);
        }
    }

    @Override
    public Inode mkdir(final Inode parent, final String path, final Subject subject, final int mode) throws IOException {
        return this.wrap(new MkdirCallable(this.delegate, parent, path, subject, mode), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Same matching rule as CreateCallable, without the type argument.
     */
    private static final class MkdirCallable implements Callable<Inode> {
        private final NfsVirtualFileSystem delegate;
        private final Inode parent;
        private final String path;
        private final Subject subject;
        private final int mode;

        public MkdirCallable(final NfsVirtualFileSystem delegate, final Inode parent, final String path, final Subject subject, final int mode) {
            this.delegate = delegate;
            this.parent = parent;
            this.path = path;
            this.subject = subject;
            this.mode = mode;
        }

        @Override
        public Inode call() throws Exception {
            return delegate.mkdir(parent, path, subject, mode);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            MkdirCallable that = (MkdirCallable) o;
            return mode == that.mode &&
                Objects.equals(parent, that.parent) &&
                Objects.equals(path, that.path) &&
                Objects.equals(subject, that.subject);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, path, subject, mode);
        }
    }

    @Override
    public boolean move(final Inode src, final String oldName, final Inode dest, final String newName) throws IOException {
        return this.wrap(new MoveCallable(this.delegate, src, oldName, dest, newName), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * A retried move matches a parked one only if both directories and both names are equal.
     */
    private static final class MoveCallable implements Callable<Boolean> {
        private final NfsVirtualFileSystem delegate;
        private final Inode src;
        private final String oldName;
        private final Inode dest;
        private final String newName;

        public MoveCallable(final NfsVirtualFileSystem delegate, final Inode src, final String oldName, final Inode dest, final String newName) {
            this.delegate = delegate;
            this.src = src;
            this.oldName = oldName;
            this.dest = dest;
            this.newName = newName;
        }

        @Override
        public Boolean call() throws Exception {
            return delegate.move(src, oldName, dest, newName);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            MoveCallable that = (MoveCallable) o;
            return Objects.equals(src, that.src) &&
                Objects.equals(oldName, that.oldName) &&
                Objects.equals(dest, that.dest) &&
                Objects.equals(newName, that.newName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(src, oldName, dest, newName);
        }
    }

    @Override
    public int read(final Inode inode, final byte[] data, final long offset, final int count) throws IOException {
        return this.wrap(new ReadCallable(this.delegate, inode, data, offset, count), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Reads through the byte-array overload into a temporary heap buffer sized to
     * data.remaining(), then copies the bytes that were read into data.
     */
    public int read(final Inode inode, final ByteBuffer data, final long offset) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(data.remaining());
        int n = this.read(inode, buf.array(), offset, buf.remaining());
        // Nothing is copied when n is zero or negative, and data's position stays unchanged.
        // Example: data has 4096 bytes remaining and the read returns 100, so buf is limited to
        // 100 and data's position moves forward by 100.
        if(n > 0) {
            buf.limit(n);
            data.put(buf);
        }
        return n;
    }

    /**
     * Holds the caller's array, so the worker thread writes the bytes into it even after the
     * caller has already received a delay error.
     */
    private static final class ReadCallable implements Callable<Integer> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final byte[] data;
        private final long offset;
        private final int count;

        public ReadCallable(final NfsVirtualFileSystem delegate, final Inode inode, final byte[] data, final long offset, final int count) {
            this.delegate = delegate;
            this.inode = inode;
            this.data = data;
            this.offset = offset;
            this.count = count;
        }

        @Override
        public Integer call() throws Exception {
            return delegate.read(inode, data, offset, count);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            ReadCallable that = (ReadCallable) o;
            // The array reference is compared, not the array content. Only a retried read into the
            // same array matches the pending call, because the bytes of that call are read into
            // that array and only the count is returned to the caller.
            return offset == that.offset &&
                count == that.count &&
                Objects.equals(inode, that.inode) &&
                data == that.data;
        }

        @Override
        public int hashCode() {
            // Uses the array's identity hash so that hashCode agrees with the reference comparison
            // in equals.
            int result = Objects.hash(inode, offset, count);
            result = 31 * result + System.identityHashCode(data);
            return result;
        }
    }

    @Override
    public void remove(final Inode parent, final String path) throws IOException {
        this.wrap(new RemoveCallable(this.delegate, parent, path), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * A retried remove of the same name under the same parent finds the parked Future.
     */
    private static final class RemoveCallable implements Callable<Void> {
        private final NfsVirtualFileSystem delegate;
        private final Inode parent;
        private final String path;

        public RemoveCallable(final NfsVirtualFileSystem delegate, final Inode parent, final String path) {
            this.delegate = delegate;
            this.parent = parent;
            this.path = path;
        }

        @Override
        public Void call() throws Exception {
            delegate.remove(parent, path);
            return null;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            RemoveCallable that = (RemoveCallable) o;
            return Objects.equals(parent, that.parent) &&
                Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, path);
        }
    }

    @Override
    public Inode symlink(final Inode parent, final String path, final String link, final Subject subject, final int mode) throws IOException {
        return this.wrap(new SymlinkCallable(this.delegate, parent, path, link, subject, mode), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Equality covers all five arguments, including the link target and the mode.
     */
    private static final class SymlinkCallable implements Callable<Inode> {
        private final NfsVirtualFileSystem delegate;
        private final Inode parent;
        private final String path;
        private final String link;
        private final Subject subject;
        private final int mode;

        public SymlinkCallable(final NfsVirtualFileSystem delegate, final Inode parent, final String path, final String link, final Subject subject, final int mode) {
            this.delegate = delegate;
            this.parent = parent;
            this.path = path;
            this.link = link;
            this.subject = subject;
            this.mode = mode;
        }

        @Override
        public Inode call() throws Exception {
            return delegate.symlink(parent, path, link, subject, mode);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            SymlinkCallable that = (SymlinkCallable) o;
            return mode == that.mode &&
                Objects.equals(parent, that.parent) &&
                Objects.equals(path, that.path) &&
                Objects.equals(link, that.link) &&
                Objects.equals(subject, that.subject);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, path, link, subject, mode);
        }
    }

    @Override
    public VirtualFileSystem.WriteResult write(final Inode inode, final byte[] data, final long offset, final int count, final VirtualFileSystem.StabilityLevel stabilityLevel) throws IOException {
        return this.wrap(new WriteCallable(this.delegate, inode, data, offset, count, stabilityLevel), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public VirtualFileSystem.WriteResult write(final Inode inode, final ByteBuffer data, final long offset, final VirtualFileSystem.StabilityLevel stabilityLevel) throws IOException {
        // Copies the buffer's remaining bytes into a new array, which moves data's position to its
        // limit before the write is scheduled; the position stays there whether the write
        // succeeds, fails or times out. Because WriteCallable compares array contents, a retry
        // that passes the same bytes in a new buffer still finds the parked write.
        int count = data.remaining();
        byte[] bytes = new byte[count];
        data.get(bytes);
        return this.write(inode, bytes, offset, count, stabilityLevel);
    }

    /**
     * Matches on inode, offset, count and byte content. stabilityLevel is not part of equals or
     * hashCode, so two writes that differ only in stability level are treated as the same
     * operation.
     */
    private static final class WriteCallable implements Callable<VirtualFileSystem.WriteResult> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final byte[] data;
        private final long offset;
        private final int count;
        private final VirtualFileSystem.StabilityLevel stabilityLevel;

        public WriteCallable(final NfsVirtualFileSystem delegate, final Inode inode, final byte[] data, final long offset, final int count, final VirtualFileSystem.StabilityLevel stabilityLevel) {
            this.delegate = delegate;
            this.inode = inode;
            this.data = data;
            this.offset = offset;
            this.count = count;
            this.stabilityLevel = stabilityLevel;
        }

        @Override
        public VirtualFileSystem.WriteResult call() throws Exception {
            return delegate.write(inode, data, offset, count, stabilityLevel);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            WriteCallable that = (WriteCallable) o;
            return offset == that.offset &&
                count == that.count &&
                Objects.equals(inode, that.inode) &&
                Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(inode, offset, count);
            // Hashes the whole array content, in step with the Arrays.equals comparison in equals.
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }

    @Override
    public Inode lookup(final Inode parent, final String path) throws IOException {
        return this.wrap(new LookupCallable(this.delegate, parent, path), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * A lookup of the same name in the same parent directory reuses a parked Future.
     */
    private static final class LookupCallable implements Callable<Inode> {
        private final NfsVirtualFileSystem delegate;
        private final Inode parent;
        private final String path;

        public LookupCallable(final NfsVirtualFileSystem delegate, final Inode parent, final String path) {
            this.delegate = delegate;
            this.parent = parent;
            this.path = path;
        }

        @Override
        public Inode call() throws Exception {
            return delegate.lookup(parent, path);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            LookupCallable that = (LookupCallable) o;
            return Objects.equals(parent, that.parent) &&
                Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, path);
        }
    }

    @Override
    public DirectoryStream list(final Inode inode, final byte[] verifier, final long cookie) throws IOException {
        return this.wrap(new ListCallable(this.delegate, inode, verifier, cookie), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * The verifier is compared by content and the cookie by value, so a retried listing from the
     * same position matches even when it arrives in a new verifier array.
     */
    private static final class ListCallable implements Callable<DirectoryStream> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final byte[] verifier;
        private final long cookie;

        public ListCallable(final NfsVirtualFileSystem delegate, final Inode inode, final byte[] verifier, final long cookie) {
            this.delegate = delegate;
            this.inode = inode;
            this.verifier = verifier;
            this.cookie = cookie;
        }

        @Override
        public DirectoryStream call() throws Exception {
            return delegate.list(inode, verifier, cookie);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            ListCallable that = (ListCallable) o;
            return cookie == that.cookie &&
                Objects.equals(inode, that.inode) &&
                Arrays.equals(verifier, that.verifier);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(inode, cookie);
            result = 31 * result + Arrays.hashCode(verifier);
            return result;
        }
    }

    @Override
    public Stat getattr(final Inode inode) throws IOException {
        return this.wrap(new GetattrCallable(this.delegate, inode), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * The inode alone identifies the request, so a getattr on an inode whose earlier getattr is
     * parked waits on that same Future.
     */
    private static final class GetattrCallable implements Callable<Stat> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;

        public GetattrCallable(final NfsVirtualFileSystem delegate, final Inode inode) {
            this.delegate = delegate;
            this.inode = inode;
        }

        @Override
        public Stat call() throws Exception {
            return delegate.getattr(inode);
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            GetattrCallable that = (GetattrCallable) o;
            return Objects.equals(inode, that.inode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(inode);
        }
    }

    @Override
    public void setattr(final Inode inode, final Stat stat) throws IOException {
        this.wrap(new SetattrCallable(this.delegate, inode, stat), new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    private static final class SetattrCallable implements Callable<Void> {
        private final NfsVirtualFileSystem delegate;
        private final Inode inode;
        private final Stat stat;

        public SetattrCallable(final NfsVirtualFileSystem delegate, final Inode inode, final Stat stat) {
            this.delegate = delegate;
            this.inode = inode;
            this.stat = stat;
        }

        @Override
        public Void call() throws Exception {
            delegate.setattr(inode, stat);
            return null;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            SetattrCallable that = (SetattrCallable) o;
            // Stat is compared through its toString output, with a null stat kept as null, so two
            // Stat objects match when their text forms are equal; hashCode uses the same string so
            // both methods agree.
            return Objects.equals(inode, that.inode) &&
                Objects.equals(Objects.toString(stat, null), Objects.toString(that.stat, null));
        }

        @Override
        public int hashCode() {
            return Objects.hash(inode, Objects.toString(stat, null));
        }
    }

    /**
     * Transform result or throw delay exception
     *
     * @param operation Operation
     * @param name      Method name for log
     * @return Result of operation
     */
    private <T> T wrap(final Callable<T> operation, final String name) throws IOException {
        Future<T> future;
        // Hit only for an operation that timed out earlier and whose Future is still in the map;
        // the call then waits on it again rather than scheduling a duplicate.
        if(futures.containsKey(operation)) {
            log.debug("Return result for operation {} from a previous call", name);
            future = futures.get(operation);
        }
        else {
            // Captured before scheduling so the worker's log line names the thread that asked for
            // the operation.
            final String thread = Thread.currentThread().getName();
            log.debug("Schedule operation {} from thread {}", name, thread);
            try {
                future = executor.execute(() -> {
                    log.debug("Delegating operation {} from thread {}", name, thread);
                    return operation.call();
                });
            }
            catch(RejectedExecutionException e) {
                // The pool refused the task; the refusal is reported as a canceled connection
                // mapped to an NFS error.
                futures.remove(operation);
                throw new NfsErrorMapper().map(new ConnectionCanceledException(e));
            }
        }
        try {
            // Waits at most timeout seconds. Example with timeout 30: a create that needs 45
            // seconds times out here on the first call; the client's retry builds an equal
            // CreateCallable, finds the parked Future, waits about 15 more seconds and gets the
            // Inode.
            final T t = future.get(timeout, TimeUnit.SECONDS);
            // Removed on success so that a later call with equal arguments runs the operation
            // again instead of getting this finished result.
            futures.remove(operation);
            return t;
        }
        catch(InterruptedException | ExecutionException e) {
            // Removed on any failure, so a retry reruns the operation rather than seeing the same
            // error again.
            futures.remove(operation);
            if(e instanceof InterruptedException) {
                // Restores the interrupt flag, which is cleared when InterruptedException is
                // thrown, before mapping the error.
                Thread.currentThread().interrupt();
                throw new NfsErrorMapper().map(new BackgroundException(e));
            }
            final Throwable t = e.getCause();
            // NFS status errors from the delegate are rethrown unchanged so the client sees that
            // status; any other cause goes through NfsErrorMapper.
            Throwables.throwIfInstanceOf(t, ChimeraNFSException.class);
            throw new NfsErrorMapper().map(new BackgroundException(e.getCause()));
        }
        catch(TimeoutException e) {
            log.warn("NFS operation timeout after {} seconds", timeout);
            // Store for reuse
            futures.put(operation, future);
            // DelayException asks the NFS client to retry later instead of failing the call
            // outright.
            throw new DelayException("Operation timeout", e);
        }
    }

    @Override
    public void close() {
        log.debug("Shutdown executor {}", executor);
        // Stops the pool first, then closes the delegate that its tasks call.
        executor.shutdown(false);
        this.delegate.close();
    }
}
