/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

/**
 * Licences from store receipts
 */
public abstract class ReceiptFactory extends LicenseFactory {

    protected ReceiptFactory() {
        super();
    }
}
