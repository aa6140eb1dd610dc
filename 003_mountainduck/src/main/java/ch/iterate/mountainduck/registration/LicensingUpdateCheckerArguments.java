/*
 * Assembles the query arguments sent with an update check: a registration value describing the
 * current license, and a guid derived from an identifier kept in preferences and created on first
 * use.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.UUIDRandomStringService;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.ChecksumComputeFactory;
import ch.cyberduck.core.io.HashAlgorithm;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.updater.UpdateCheckerArguments;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicensingUpdateCheckerArguments implements UpdateCheckerArguments {
    private static final Logger log = LogManager.getLogger(LicensingUpdateCheckerArguments.class.getName());

    private final Preferences preferences = PreferencesFactory.get();

    @Override
    public Map<String, String> build() {
        final Map<String, String> args = new HashMap<>();
        final License license = LicenseFactory.find();
        // registration carries the license's Transaction value when it verifies and has one,
        // disabled when it verifies without one, and invalid when verification fails.
        if(license.verify()) {
            final String tx = license.getValue("Transaction");
            if(StringUtils.isNotBlank(tx)) {
                args.put("registration", tx);
            }
            else {
                args.put("registration", "disabled");
            }
        }
        else {
            args.put("registration", "invalid");
        }
        // The random identifier is generated once and persisted, so later checks reuse it.
        if(null == preferences.getProperty("update.check.guid")) {
            final UUIDRandomStringService generator = new UUIDRandomStringService();
            final String random = generator.random();
            preferences.setProperty("update.check.guid", random);
            log.info("Save new identifier {}", random);
        }
        try {
            // Only the MD5 hash of the stored identifier is sent, never the identifier itself. If
            // hashing fails, the guid entry is left out and only registration is returned.
            args.put("guid", ChecksumComputeFactory.get(HashAlgorithm.md5).compute(
                    new ByteArrayInputStream(preferences.getProperty("update.check.guid").getBytes(StandardCharsets.UTF_8)), new TransferStatus()).hash);
        }
        catch(BackgroundException e) {
            log.warn("Unhandled failure {}", e.toString());
        }
        return args;
    }
}
