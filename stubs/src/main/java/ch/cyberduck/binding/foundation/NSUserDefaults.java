/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A defaults domain backed by a plain properties file, ~/Library/Preferences/<domain>.properties,
 * written on synchronize.
 */
package ch.cyberduck.binding.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.cocoa.foundation.NSInteger;

public class NSUserDefaults extends NSObject {
    private static final Logger log = LogManager.getLogger(NSUserDefaults.class.getName());

    private static final Map<String, NSUserDefaults> domains = new ConcurrentHashMap<>();

    private final Path file;
    private final Properties values = new Properties();

    protected NSUserDefaults() {
        this(null);
    }

    private NSUserDefaults(final Path file) {
        this.file = file;
        if(null != file && Files.exists(file)) {
            try(InputStream in = Files.newInputStream(file)) {
                values.load(in);
            }
            catch(IOException e) {
                log.warn("Failure {} reading defaults from {}", e, file);
            }
        }
    }

    /**
     * @param suiteName Name of the shared defaults domain, e.g. of an application group
     */
    public static NSUserDefaults sharedUserDefaults(final String suiteName) {
        // This stub keeps each suite in a properties file, where macOS keeps defaults as property
        // lists.
        return domains.computeIfAbsent(suiteName, name -> new NSUserDefaults(
                Paths.get(System.getProperty("user.home"), "Library", "Preferences", String.format("%s.properties", name))));
    }

    /**
     * Values reach disk only when synchronize runs in this stub, unlike macOS, which persists
     * defaults changes without that call.
     */
    public void setInteger_forKey(final NSInteger value, final String key) {
        values.setProperty(key, String.valueOf(value.longValue()));
    }

    public void removeObjectForKey(final String key) {
        values.remove(key);
    }

    /**
     * Write to disk
     *
     * @return False when writing failed
     */
    public synchronized boolean synchronize() {
        if(null == file) {
            return true;
        }
        try {
            Files.createDirectories(file.getParent());
            try(OutputStream out = Files.newOutputStream(file)) {
                values.store(out, null);
            }
            return true;
        }
        catch(IOException e) {
            log.warn("Failure {} writing defaults to {}", e, file);
            return false;
        }
    }
}
