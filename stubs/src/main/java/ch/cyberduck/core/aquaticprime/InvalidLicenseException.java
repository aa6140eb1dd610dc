/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

/**
 * Why a licence did not verify
 */
public class InvalidLicenseException extends Exception {

    private final String detail;

    public InvalidLicenseException(final String message, final String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
