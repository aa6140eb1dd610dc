/*
 * Stores metadata bytes in a transactional MapDB file under keys made of a file string and a key
 * name. open() creates the parent directory, builds the database, retries once with checksum
 * header bypass if data corruption is reported, then starts a repeating task that commits pending
 * writes. set, get and delete hold the shared read lock and fail with an IOException once the
 * database is closed. The committer and close() take the exclusive write lock, so a commit never
 * overlaps a read or write. open() must run first, because every other method except destroy()
 * uses fields that open() assigns.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.ScheduledThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.serializer.SerializerArrayTuple;
import org.mapdb.serializer.SerializerByteArray;

/**
 * Its map keys are (file, key name) string pairs and its values are raw byte arrays.
 */
public class KeyValueStoreMetadataStorage implements MetadataStorage<String> {
    private static final Logger log = LogManager.getLogger(KeyValueStoreMetadataStorage.class.getName());

    private final String name;
    private final Local file;

    private DB database;
    private HTreeMap<Object[], byte[]> map;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock access = lock.readLock();
    private final Lock close = lock.writeLock();
    /**
     * This is the same write lock as close, so commits and closing exclude each other and exclude
     * every read-locked map access.
     */
    private final Lock commit = lock.writeLock();

    private ScheduledThreadPool committer;

    /**
     * Counts puts and removes since the last commit, so the committer skips commits when nothing
     * changed.
     */
    private final AtomicLong uncommitted = new AtomicLong();

    /**
     * The preference value becomes the map name inside the database file, so two stores on one
     * file with different names keep separate maps.
     */
    public KeyValueStoreMetadataStorage(Local file) {
        this(PreferencesFactory.get().getProperty("application.container.name"), file);
    }

    public KeyValueStoreMetadataStorage(String name, Local file) {
        this.name = name;
        this.file = file;
    }

    @Override
    public KeyValueStoreMetadataStorage open() throws IOException {
        log.debug("Open metadata storage");
        // Gives the calling thread a context class loader, falling back to the system loader,
        // before the database is built.
        if(null == Thread.currentThread().getContextClassLoader()) {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
        try {
            new DefaultLocalDirectoryFeature().mkdir(file.getParent());
        }
        catch(AccessDeniedException e) {
            throw new IOException(e);
        }

        // Transactions keep changes uncommitted until commit() is called, and file locking is
        // turned off.
        DBMaker.Maker configuration = DBMaker.fileDB(file.getAbsolute())
                .transactionEnable()
                .closeOnJvmShutdown()
                .fileLockDisable();
        if(PreferencesFactory.get().getBoolean("mapdb.filechannel.enable")) {
            configuration.fileChannelEnable();
        }
        if(PreferencesFactory.get().getBoolean("mapdb.mmap.enable")) {
            configuration.fileMmapEnable();
        }
        try {
            try {
                database = configuration.make();
                map = openMap(name, database);
            } catch (DBException.DataCorruption e) {
                log.error("Data corruption warning for database {}. Reconfigure with checksum header bypass.", database);
                // The second make() uses the same settings plus the bypass; a failure there leaves
                // the inner catch and reaches the outer DBException handler.
                configuration.checksumHeaderBypass();
                database = configuration.make();
                map = openMap(name, database);
            }

            committer = new ScheduledThreadPool("metadata-committer");
            committer.repeat(new Runnable() {
                @Override
                public void run() {
                    try {
                        commit.lock();
                        // Resetting to zero after the commit loses no counts, because set and
                        // delete increment only while holding the read lock, which this write lock
                        // excludes.
                        if(uncommitted.get() > 0) {
                            log.debug("Commit {} transactions", uncommitted.get());
                            database.commit();
                            uncommitted.set(0L);
                        }
                    }
                    finally {
                        commit.unlock();
                    }
                }
            }, PreferencesFactory.get().getLong("mapdb.commit.delay.ms"), TimeUnit.MILLISECONDS);

            log.debug("Metadata storage database {} opened", database);

            return this;
        } catch (DBException e) {
            log.error("Failure opening metadata storage", e);
            throw new IOException(e);
        }
    }

    /**
     * counterEnable lets the map keep a running entry count that size() reads.
     */
    private static HTreeMap<Object[], byte[]> openMap(String name, DB database) {
        return database.hashMap(name)
            .keySerializer(new SerializerArrayTuple(Serializer.STRING, Serializer.STRING))
            .valueSerializer(new SerializerByteArray())
            .counterEnable()
            .createOrOpen();
    }

    @Override
    public void set(String file, Key key, ByteBuffer value) throws IOException {
        try {
            access.lock();
            // The read lock is taken first so that close() cannot close the database between this
            // check and the map access.
            if(database.isClosed()) {
                throw new IOException(new IllegalStateException("Database is closed"));
            }
            try {
                log.trace("Set {}={}", file, key);
                // The key is a new array on each call, so lookups depend on the tuple serializer
                // comparing its string elements.
                map.put(new Object[]{file, key.name()}, value.array());
                // The put is only made durable by the next scheduled commit or by close().
                uncommitted.getAndIncrement();
            }
            catch(DBException e) {
                log.error("Failure {} writing key {}", e, key);
                throw new IOException(e);
            }
        }
        finally {
            access.unlock();
        }
    }

    @Override
    public ByteBuffer get(String file, Key key) throws IOException {
        try {
            access.lock();
            if(database.isClosed()) {
                throw new IOException(new IllegalStateException("Database is closed"));
            }
            try {
                final byte[] value = map.get(new Object[]{file, key.name()});
                if(null == value) {
                    // A missing key returns null rather than throwing, so callers must check for
                    // null.
                    return null;
                }
                return ByteBuffer.wrap(value);
            }
            catch(DBException e) {
                log.error("Failure {} reading key {} for {}", e, key, file);
                throw new IOException(e);
            }
        }
        finally {
            access.unlock();
        }
    }

    @Override
    public void delete(String file, Key key) throws IOException {
        try {
            access.lock();
            if(database.isClosed()) {
                throw new IOException(new IllegalStateException("Database is closed"));
            }
            log.trace("Delete {}={}", file, key);
            try {
                map.remove(new Object[]{file, key.name()});
                // The count rises even when the key was absent, which at worst causes one extra
                // commit.
                uncommitted.getAndIncrement();
            }
            catch(DBException e) {
                log.error("Failure {} deleting key {} for {}", e, key, file);
                throw new IOException(e);
            }
        }
        finally {
            access.unlock();
        }
    }

    public void close() {
        try {
            // Shutting down the scheduler first stops new commit runs before the final commit
            // below.
            committer.shutdown(true);

            this.close.lock();

            // Committing before close persists writes made since the last scheduled commit.
            database.commit();
            database.close();
        }
        finally {
            this.close.unlock();
        }
    }

    /**
     * Deletes the database file from disk when it exists, and logs access or not-found failures
     * instead of throwing them.
     */
    public void destroy() {
        if(file.exists()) {
            log.error("Delete stale metadata storage {}", file);
            try {
                file.delete();
            }
            catch(AccessDeniedException | NotfoundException e) {
                log.warn("Failure {} deleting metadata", e.toString());
            }
        }
    }

    public int size() {
        // Reads the entry count kept by the counter without taking the lock.
        return map.size();
    }
}
