/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.keychain;

import org.rococoa.cocoa.foundation.NSInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel asking whether to trust a certificate. Headless on this machine nobody can inspect the certificate, so the
 * panel answers Cancel (0) and the certificate is not trusted.
 */
public class SFCertificateTrustPanel {
    private static final Logger log = LogManager.getLogger(SFCertificateTrustPanel.class.getName());

    public static final int NSOKButton = 1;
    public static final int NSCancelButton = 0;

    public NSInteger runModalForTrust_message(final SecTrustRef trust, final String message) {
        log.warn("Refuse to trust {} without user", null == trust ? null : trust.getCertificates());
        // Unlike Apple's modal panel, never shows or waits.
        return new NSInteger(NSCancelButton);
    }
}
