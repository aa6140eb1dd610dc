/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Implementation from setting factory.certificatetrustcallback.class, made with the controller
 */
public class CertificateTrustCallbackFactory extends Factory<CertificateTrustCallback> {

    protected CertificateTrustCallbackFactory() {
        super("factory.certificatetrustcallback.class");
    }

    public static CertificateTrustCallback get(final Controller controller) {
        return new CertificateTrustCallbackFactory().create(controller);
    }
}
