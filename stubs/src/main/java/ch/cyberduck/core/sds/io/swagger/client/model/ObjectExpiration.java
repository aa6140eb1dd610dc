/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds.io.swagger.client.model;

import org.joda.time.DateTime;

/**
 * Expiry of a share
 */
public class ObjectExpiration {
    private Boolean enableExpiration;
    private DateTime expireAt;

    public ObjectExpiration enableExpiration(final Boolean enable) {
        this.enableExpiration = enable;
        return this;
    }

    public ObjectExpiration expireAt(final DateTime expireAt) {
        this.expireAt = expireAt;
        return this;
    }
}
