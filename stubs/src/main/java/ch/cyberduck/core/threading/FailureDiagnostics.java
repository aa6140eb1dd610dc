/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Tells the kind of a failure
 */
public interface FailureDiagnostics<T> {
    enum Type {
        /**
         * Any other failure
         */
        application,
        /**
         * Connection failure, worth retrying
         */
        network,
        /**
         * Quota exceeded on server
         */
        quota,
        /**
         * Login refused
         */
        login,
        /**
         * Canceled by the user
         */
        cancel,
        /**
         * Transfer skipped on purpose
         */
        skip,
        /**
         * Operation not supported by protocol
         */
        unsupported,
        /**
         * Failure accessing the local disk
         */
        filesystem,
        /**
         * File refused by a malware scan
         */
        antivirus
    }

    Type determine(T failure);
}
