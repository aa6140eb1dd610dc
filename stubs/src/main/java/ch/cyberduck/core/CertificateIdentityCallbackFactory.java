/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Implementation from setting factory.certificateidentitycallback.class, made with the controller
 */
public class CertificateIdentityCallbackFactory extends Factory<CertificateIdentityCallback> {

    protected CertificateIdentityCallbackFactory() {
        super("factory.certificateidentitycallback.class");
    }

    public static CertificateIdentityCallback get(final Controller controller) {
        return new CertificateIdentityCallbackFactory().create(controller);
    }
}
