/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.updater;

/**
 * Looks for a newer version of the application
 */
public interface UpdateChecker {

    /**
     * @param background True for an automatic check that stays quiet when nothing is found
     */
    void check(boolean background);

    /**
     * @return True if this user may install updates
     */
    boolean hasUpdatePrivileges();

    /**
     * Handlers are asked in the order added when an update is found
     */
    void addHandler(Handler handler);

    interface Handler {
        /**
         * @return True if the update was handled and no other handler is asked
         */
        boolean handle(Update item);

        /**
         * The application is about to quit to install an update
         */
        void quit();
    }

    /**
     * A version offered by the update feed
     */
    class Update {
        private final String version;
        private final String revision;
        private final String url;

        public Update(final String version, final String revision, final String url) {
            this.version = version;
            this.revision = revision;
            this.url = url;
        }

        public String getVersion() {
            return version;
        }

        public String getRevision() {
            return revision;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return String.format("Update{version='%s', revision='%s', url='%s'}", version, revision, url);
        }
    }
}
