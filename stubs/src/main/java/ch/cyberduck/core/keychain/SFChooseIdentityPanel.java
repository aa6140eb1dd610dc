/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.keychain;

import ch.cyberduck.binding.foundation.NSArray;

import org.rococoa.cocoa.foundation.NSInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel to choose a client certificate. Headless on this machine nobody chooses, so the panel answers Cancel (0).
 */
public class SFChooseIdentityPanel {
    private static final Logger log = LogManager.getLogger(SFChooseIdentityPanel.class.getName());

    public static final int NSOKButton = 1;
    public static final int NSCancelButton = 0;

    public NSInteger runModalForIdentities_message(final NSArray identities, final String message) {
        log.warn("No client certificate chosen without user");
        // Apple's panel lets the user pick instead.
        return new NSInteger(NSCancelButton);
    }
}
