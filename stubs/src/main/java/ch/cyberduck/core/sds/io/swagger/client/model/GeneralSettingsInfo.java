/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds.io.swagger.client.model;

/**
 * General settings of the server
 */
public class GeneralSettingsInfo {
    private Boolean sharePasswordSmsEnabled = false;

    public Boolean isSharePasswordSmsEnabled() {
        return sharePasswordSmsEnabled;
    }
}
