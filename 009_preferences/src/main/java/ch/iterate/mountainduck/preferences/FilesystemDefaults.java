/*
 * Loads default and branding settings from classpath property files as UTF-8, returning empty
 * properties when a file is missing.
 */
package ch.iterate.mountainduck.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemDefaults {
    private static final Logger log = LogManager.getLogger(FilesystemDefaults.class.getName());

    public static Properties get() {
        // The relative name resolves inside this class's package directory.
        return loadProperties("default.properties");
    }

    public static Properties getBranding() {
        // The leading slash resolves from the classpath root instead.
        return loadProperties("/branding.properties");
    }

    private static Properties loadProperties(String name) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Load defaults from %s", name));
        }
        final Properties properties = new Properties();
        final InputStream in = FilesystemDefaults.class.getResourceAsStream(name);
        if(null != in) {
            try {
                // Read errors are swallowed, so callers may get partially loaded properties.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            catch(IOException e) {
                // Ignore
            }
            finally {
                // Closes the stream whether loading succeeded or failed.
                IOUtils.closeQuietly(in);
            }
        }
        return properties;
    }
}
