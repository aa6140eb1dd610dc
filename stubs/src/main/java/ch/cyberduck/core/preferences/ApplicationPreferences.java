/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings of the application with user values kept in the user defaults store. On this machine the store is a plain
 * properties file: the file named by the system property {@value #STORE_PROPERTY}, else
 * ~/.user-defaults.properties. It is read on load and rewritten whenever a user value changes.
 */
public class ApplicationPreferences extends Preferences {
    private static final Logger log = LogManager.getLogger(ApplicationPreferences.class.getName());

    public static final String STORE_PROPERTY = "user.defaults";

    private final Path store;

    public ApplicationPreferences() {
        this(Paths.get(System.getProperty(STORE_PROPERTY,
                Paths.get(System.getProperty("user.home"), ".user-defaults.properties").toString())));
    }

    public ApplicationPreferences(final Path store) {
        this.store = store;
    }

    @Override
    protected void loadUserValues() {
        if(!Files.isRegularFile(store)) {
            log.info("No user defaults in {}", store);
            return;
        }
        final Properties properties = new Properties();
        try(InputStream in = Files.newInputStream(store)) {
            properties.load(in);
        }
        catch(IOException e) {
            log.warn("Failure {} reading user defaults {}", e.getMessage(), store);
            return;
        }
        final Map<String, String> values = new HashMap<>();
        for(String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key));
        }
        log.info("Read {} user defaults from {}", values.size(), store);
        this.setUserValues(values);
    }

    @Override
    protected synchronized void save() {
        final Properties properties = new Properties();
        properties.putAll(this.getUserValues());
        try {
            final Path parent = store.toAbsolutePath().getParent();
            if(null != parent) {
                Files.createDirectories(parent);
            }
            try(OutputStream out = Files.newOutputStream(store)) {
                properties.store(out, "User defaults");
            }
        }
        catch(IOException e) {
            log.warn("Failure {} writing user defaults {}", e.getMessage(), store);
        }
    }
}
