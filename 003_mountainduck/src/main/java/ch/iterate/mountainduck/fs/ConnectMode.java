/*
 * Enumerates three ways a bookmark can be mounted, each with a localized label from toString and a
 * localized tooltip. The chosen mode is stored in the bookmark's custom map under the Sync key by
 * constant name. get resolves it in order: the bookmark value, then the host preference
 * fs.sync.mode, then the global default whenever a name does not match a constant.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.StringAppender;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ConnectMode {
    online {
        @Override
        public String tooltip() {
            return LocaleFactory.localizedString("Keep no offline copy and download files on demand.", "Disk");
        }

        @Override
        public String toString() {
            return LocaleFactory.localizedString("Online", "Disk");
        }
    },
    selective {
        @Override
        public String tooltip() {
            return LocaleFactory.localizedString("Keep all opened files on your computer and upload changes when server is reachable. Select files and folders to keep always offline in the file explorer.", "Disk");
        }

        @Override
        public String toString() {
            return LocaleFactory.localizedString("Smart Synchronization", "Disk");
        }
    },
    integrated {
        @Override
        public String tooltip() {
            // Joins the integrated sentence with the same smart synchronization text that
            // selective uses.
            final StringAppender tooltip = new StringAppender();
            tooltip.append(LocaleFactory.localizedString("Sync files to local disk with no network mount.", "Disk"));
            tooltip.append(LocaleFactory.localizedString("Keep all opened files on your computer and upload changes when server is reachable. Select files and folders to keep always offline in the file explorer.", "Disk"));
            return tooltip.toString();
        }

        @Override
        public String toString() {
            return LocaleFactory.localizedString("Integrated", "Disk");
        }
    }
    ;

    private static final Logger log = LogManager.getLogger(ConnectMode.class.getName());

    private static final String PROPERTY = "Sync";

    public abstract String tooltip();

    /**
     * Example: a custom Sync value of online returns online. A value of Online fails valueOf with
     * IllegalArgumentException, is logged, and the default of fs.sync.mode is returned. The same
     * fallback applies when the host preference holds an unknown name.
     */
    public static ConnectMode get(final Host bookmark) {
        try {
            if(isConfigured(bookmark)) {
                final String value = bookmark.getCustom().get(PROPERTY);
                log.debug("Bookmark {} has custom connect mode property {}", bookmark, value);
                return ConnectMode.valueOf(value);
            }
            return ConnectMode.valueOf(HostPreferencesFactory.get(bookmark).getProperty("fs.sync.mode"));
        }
        catch(IllegalArgumentException e) {
            log.warn("Bookmark {} has invalid custom connect mode property {}", bookmark, e.getMessage());
            return ConnectMode.valueOf(PreferencesFactory.get().getDefault("fs.sync.mode"));
        }
    }

    public static boolean isConfigured(final Host bookmark) {
        return bookmark.getCustom().containsKey(PROPERTY);
    }

    /**
     * The custom map is copied and set back rather than edited in place. null removes the key, so
     * get falls back to preferences. name is stored because toString is localized and would not
     * parse back through valueOf.
     */
    public static void set(final Host bookmark, final ConnectMode mode) {
        final Map<String, String> custom = new HashMap<>(bookmark.getCustom());
        if(null == mode) {
            custom.remove(PROPERTY);
        }
        else {
            custom.put(PROPERTY, mode.name());
        }
        bookmark.setCustom(custom);
    }
}
