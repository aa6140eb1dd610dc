/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * URL schemes known without a profile
 */
public enum Scheme {
    ftp,
    ftps,
    sftp,
    http,
    https,
    dav,
    davs,
    s3,
    file;

    /**
     * @param input Text
     * @return True if the text starts with a known scheme followed by "://"
     */
    public static boolean isURL(final String input) {
        if(null == input) {
            return false;
        }
        for(Scheme scheme : values()) {
            if(input.startsWith(scheme.name() + "://")) {
                return true;
            }
        }
        return false;
    }
}
