/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds.io.swagger.client.model;

/**
 * Default values of the server
 */
public class SystemDefaults {
    /**
     * Days until a download share expires, 0 for never
     */
    private Integer downloadShareDefaultExpirationPeriod = 0;

    public Integer getDownloadShareDefaultExpirationPeriod() {
        return downloadShareDefaultExpirationPeriod;
    }
}
