/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Settings with a map of defaults and a map of user values. A user value wins over the default. This base class keeps
 * user values in memory only; subclasses persist them.
 */
public class Preferences implements PreferencesReader {
    private static final String LOG_APPENDER = "file";

    private final Map<String, String> defaults = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());

    private boolean loaded;

    /**
     * Load user values, then set factories and defaults. Runs once.
     */
    public synchronized void load() {
        if(loaded) {
            return;
        }
        loaded = true;
        this.loadUserValues();
        this.setFactories();
        this.setDefaults();
        final String level = this.getProperty("logging");
        if(StringUtils.isNotBlank(level)) {
            this.configureLogging(level);
        }
        configureLogFile();
    }

    /**
     * Hook for subclasses that persist user values
     */
    protected void loadUserValues() {
        //
    }

    /**
     * Hook for subclasses that persist user values
     */
    protected void save() {
        //
    }

    /**
     * Default implementations picked by name through factory.*.class keys
     */
    protected void setFactories() {
        this.setDefault("factory.supportdirectoryfinder.class", "ch.cyberduck.core.preferences.ApplicationSupportDirectoryFinder");
        this.setDefault("factory.localsupportdirectoryfinder.class", "ch.cyberduck.core.preferences.ApplicationSupportDirectoryFinder");
        this.setDefault("factory.applicationresourcesfinder.class", "ch.cyberduck.core.preferences.BundleApplicationResourcesFinder");
        this.setDefault("factory.symlink.class", "ch.cyberduck.core.local.WorkspaceSymlinkFeature");
        this.setDefault("factory.trash.class", "ch.cyberduck.core.local.WorkspaceTrashFeature");
        this.setDefault("factory.applicationfinder.class", "ch.cyberduck.core.local.LaunchServicesApplicationFinder");
        this.setDefault("factory.applicationlauncher.class", "ch.cyberduck.core.local.WorkspaceApplicationLauncher");
        this.setDefault("factory.browserlauncher.class", "ch.cyberduck.core.local.WorkspaceBrowserLauncher");
        this.setDefault("factory.reveal.class", "ch.cyberduck.core.local.WorkspaceRevealService");
        this.setDefault("factory.bookmarkresolver.class", "ch.cyberduck.core.local.AliasFilesystemBookmarkResolver");
        this.setDefault("factory.temporaryfiles.class", "ch.cyberduck.core.local.FlatTemporaryFileService");
        this.setDefault("factory.notification.class", "ch.cyberduck.core.notification.NotificationCenter");
        this.setDefault("factory.dateformatter.class", "ch.cyberduck.core.date.DefaultUserDateFormatter");
        this.setDefault("factory.sleeppreventer.class", "ch.cyberduck.core.IOKitSleepPreventer");
        this.setDefault("factory.terminalservice.class", "ch.cyberduck.core.ApplescriptTerminalService");
        this.setDefault("factory.iconcache.class", "ch.cyberduck.core.resources.NSImageIconCache");
        this.setDefault("factory.updater.class", "ch.cyberduck.core.sparkle.SparklePeriodicUpdateChecker");
        this.setDefault("factory.rendezvous.class", "ch.cyberduck.core.bonjour.RendezvousResponder");
    }

    /**
     * Default values
     */
    protected void setDefaults() {
        // Read by stand-ins of this library
        this.setDefault("connection.timeout.seconds", String.valueOf(30));
        this.setDefault("update.check.interval", String.valueOf(24 * 60 * 60));
        this.setDefault("queue.upload.permissions.change", String.valueOf(false));
        this.setDefault("queue.upload.acl.change", String.valueOf(false));
        this.setDefault("queue.upload.timestamp.change", String.valueOf(true));
        this.setDefault("queue.upload.metadata.change", String.valueOf(false));
        this.setDefault("queue.upload.encryption.change", String.valueOf(false));
        this.setDefault("queue.upload.redundancy.change", String.valueOf(false));
        this.setDefault("queue.download.permissions.change", String.valueOf(false));
        this.setDefault("queue.download.timestamp.change", String.valueOf(true));
        // 0 for automatic
        this.setDefault("queue.connections.limit", String.valueOf(0));
        this.setDefault("connection.chunksize", String.valueOf(32768));
        // Help site with a page per protocol
        this.setDefault("website.help", "https://help.example.com/");
    }

    public String getProperty(final String property) {
        final String value = values.get(property);
        if(null != value) {
            return value;
        }
        return defaults.get(property);
    }

    public String getDefault(final String property) {
        return defaults.get(property);
    }

    public void setDefault(final String property, final String value) {
        if(null == value) {
            defaults.remove(property);
        }
        else {
            defaults.put(property, value);
        }
    }

    public void setDefaults(final Properties properties) {
        for(String key : properties.stringPropertyNames()) {
            this.setDefault(key, properties.getProperty(key));
        }
    }

    public void setProperty(final String property, final String value) {
        if(null == value) {
            values.remove(property);
        }
        else {
            values.put(property, value);
        }
        this.save();
    }

    public void setProperty(final String property, final boolean value) {
        this.setProperty(property, String.valueOf(value));
    }

    public void setProperty(final String property, final int value) {
        this.setProperty(property, String.valueOf(value));
    }

    public void deleteProperty(final String property) {
        values.remove(property);
        this.save();
    }

    /**
     * @return Copy of the user values
     */
    protected Map<String, String> getUserValues() {
        synchronized(values) {
            return new HashMap<>(values);
        }
    }

    /**
     * Replace user values without saving
     */
    protected void setUserValues(final Map<String, String> user) {
        synchronized(values) {
            values.clear();
            values.putAll(user);
        }
    }

    /**
     * Set the log level of the root logger and save it as the logging setting
     *
     * @param level Level name such as DEBUG or ERROR
     */
    public void setLogging(final String level) {
        this.setProperty("logging", level);
        this.configureLogging(level);
    }

    protected void configureLogging(final String level) {
        Configurator.setRootLevel(Level.toLevel(level, Level.INFO));
    }

    /**
     * The root logger also writes to &lt;application.name in lower case, spaces removed&gt;.log in the log folder. One
     * such appender, replaced when settings load again.
     */
    private static synchronized void configureLogFile() {
        final LoggerContext context = LoggerContext.getContext(false);
        final LoggerConfig root = context.getConfiguration().getRootLogger();
        final Appender previous = root.getAppenders().get(LOG_APPENDER);
        if(null != previous) {
            root.removeAppender(LOG_APPENDER);
            previous.stop();
        }
        final FileAppender appender = FileAppender.newBuilder().setName(LOG_APPENDER).setConfiguration(context.getConfiguration())
                .withFileName(String.format("%s/%s.log", LogDirectoryFinderFactory.get().find().getAbsolute(),
                        StringUtils.replaceChars(StringUtils.lowerCase(PreferencesFactory.get().getProperty("application.name")), " ", "")))
                .setLayout(PatternLayout.newBuilder().withPattern("%d [%t] %-5level %logger - %msg%n").build()).build();
        appender.start();
        root.addAppender(appender, null, null);
        context.updateLoggers();
    }

    /**
     * @return Version of the application
     */
    public String getVersion() {
        final String version = this.getProperty("application.version");
        if(null == version) {
            return new Version().toString();
        }
        final String revision = this.getProperty("application.revision");
        return null == revision ? version : String.format("%s (%s)", version, revision);
    }

    /**
     * @return Language codes of the localizations the application ships with
     */
    public List<String> applicationLocales() {
        // This stub lists only the language of the JVM default locale; it does not look up which
        // localizations the application ships with.
        final List<String> locales = new ArrayList<>();
        locales.add(Locale.getDefault().getLanguage());
        return locales;
    }

    /**
     * Version of a package as given by its manifest
     */
    public static final class Version {
        private final Package pkg;

        /**
         * Version of this library
         */
        public Version() {
            this(Preferences.class.getPackage());
        }

        public Version(final Package pkg) {
            this.pkg = pkg;
        }

        public String getSpecification() {
            return null == pkg ? null : pkg.getSpecificationVersion();
        }

        public String getImplementation() {
            return null == pkg ? null : pkg.getImplementationVersion();
        }

        @Override
        public String toString() {
            final String specification = this.getSpecification();
            final String implementation = this.getImplementation();
            if(null == specification && null == implementation) {
                return "unknown";
            }
            if(null == implementation) {
                return specification;
            }
            if(null == specification) {
                return implementation;
            }
            return String.format("%s (%s)", specification, implementation);
        }
    }
}
