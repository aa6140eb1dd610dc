/*
 * Locates registration keys in the support directory and the application resources directory,
 * turns each matching file into a MountainduckLicenseKey, and orders the keys so the preferred one
 * comes first. When none is found, the unregistered license is returned. It fails verification by
 * reporting MissingLicenseException to the callback and shows a Missing Registration entitlement.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.date.ISO8601DateFormatter;
import ch.cyberduck.core.date.InvalidDateException;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.ApplicationResourcesFinderFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MountainduckLicenseFactory extends LicenseFactory {
    private static final Logger log = LogManager.getLogger(MountainduckLicenseFactory.class.getName());

    public MountainduckLicenseFactory() {
        // Support directory first, then application resources; the protected constructor lets
        // other directories be used.
        this(new Local[]{SupportDirectoryFinderFactory.get().find(), ApplicationResourcesFinderFactory.get().find()});
    }

    protected MountainduckLicenseFactory(final Local[] directories) {
        super(directories, new LicenseFilter());
    }

    @Override
    protected License unregistered() {
        return EMPTY_LICENSE;
    }

    /**
     * Has no properties, so every getValue call yields null.
     */
    private static final License EMPTY_LICENSE = new License() {

        @Override
        public boolean verify(final LicenseVerifierCallback callback) {
            callback.failure(new MissingLicenseException());
            return false;
        }

        @Override
        public String getValue(final String property) {
            return null;
        }

        @Override
        public String getEntitlement() {
            return LocaleFactory.localizedString("Missing Registration", "Registration");
        }

        @Override
        public boolean isReceipt() {
            return false;
        }
    };

    @Override
    protected License open(final Local l) {
        return new MountainduckLicenseKey(l);
    }

    @Override
    public List<License> open() throws AccessDeniedException {
        return this.sort(super.open());
    }

    /**
     * Sorts in place and returns the same list. Keys compare by Version string, then by Expiry,
     * and the reversed order puts the greatest first. A key without Version counts as 1 and one
     * without Expiry as the latest possible date, so among equal versions an undated key comes
     * before any dated one.
     */
    protected List<License> sort(final List<License> keys) {
        keys.sort(Collections.reverseOrder(new Comparator<License>() {
            @Override
            public int compare(final License o1, final License o2) {
                try {
                    final String v1 = StringUtils.isEmpty(o1.getValue("Version")) ? "1" : o1.getValue("Version");
                    final String v2 = StringUtils.isEmpty(o2.getValue("Version")) ? "1" : o2.getValue("Version");
                    final Date e1 = StringUtils.isEmpty(o1.getValue("Expiry")) ? new Date(Long.MAX_VALUE) : new ISO8601DateFormatter().parse(o1.getValue("Expiry"));
                    final Date e2 = StringUtils.isEmpty(o2.getValue("Expiry")) ? new Date(Long.MAX_VALUE) : new ISO8601DateFormatter().parse(o2.getValue("Expiry"));
                    // Example: versions 2 and 3 put the version 3 key first; two version 3 keys
                    // put the later expiry first.
                    if(v1.compareTo(v2) == 0) {
                        return e1.compareTo(e2);
                    }
                    else {
                        return v1.compareTo(v2);
                    }
                }
                catch(InvalidDateException e) {
                    log.error("Failure parsing expiry in registration key. {}", e.getMessage());
                    return 0;
                }
            }
        }));
        return keys;
    }

    private static final class LicenseFilter implements Filter<Local> {
        @Override
        public boolean accept(final Local file) {
            // Accepts the extension in any letter case, while toPattern matches only the lowercase
            // form.
            return "mountainducklicense".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()));
        }

        @Override
        public Pattern toPattern() {
            return Pattern.compile(".*\\.mountainducklicense");
        }
    }
}
