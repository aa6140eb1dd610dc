/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Lock;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exclusive lock per file, kept by the server for all its sessions. A second lock on a locked file
 * is refused.
 */
public class LocalLockFeature implements Lock<String> {

    /**
     * Lock token by absolute path
     */
    private static final Map<String, String> locks = new ConcurrentHashMap<>();

    private final LocalSession session;

    public LocalLockFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public String lock(final Path file) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute()).normalize();
        if(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new NotfoundException(file.getAbsolute());
        }
        final String token = UUID.randomUUID().toString();
        if(null != locks.putIfAbsent(path.toString(), token)) {
            throw new LockedException(String.format("File %s is already locked", file.getName()));
        }
        return token;
    }

    @Override
    public void unlock(final Path file, final String token) throws BackgroundException {
        final String key = Paths.get(file.getAbsolute()).normalize().toString();
        final String current = locks.get(key);
        if(null == current) {
            throw new NotfoundException(String.format("No lock on %s", file.getName()));
        }
        if(!current.equals(token)) {
            throw new AccessDeniedException(String.format("Lock on %s held by another owner", file.getName()));
        }
        locks.remove(key, token);
    }

    /**
     * @return Token of the lock on the file or null
     */
    public static String getLock(final java.nio.file.Path path) {
        return locks.get(path.normalize().toString());
    }

    /**
     * Locks on the file and its contents end with the file
     */
    static void deleted(final java.nio.file.Path path) {
        final String prefix = path.normalize().toString();
        locks.keySet().removeIf(key -> key.equals(prefix) || key.startsWith(prefix + "/"));
    }

    /**
     * Locks follow the file to its new path
     */
    static void moved(final java.nio.file.Path source, final java.nio.file.Path target) {
        final String from = source.normalize().toString();
        final String to = target.normalize().toString();
        for(String key : locks.keySet().toArray(new String[0])) {
            if(key.equals(from) || key.startsWith(from + "/")) {
                final String token = locks.remove(key);
                if(null != token) {
                    locks.put(to + key.substring(from.length()), token);
                }
            }
        }
    }
}
