/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.exception.ConnectionTimeoutException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.LocalNotfoundException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.exception.QuotaException;
import ch.cyberduck.core.exception.ResolveFailedException;
import ch.cyberduck.core.exception.TransferCanceledException;
import ch.cyberduck.core.exception.UnsupportedException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Determines the failure kind from the exception and its causes; the outermost recognized
 * exception decides.
 */
public class DefaultFailureDiagnostics implements FailureDiagnostics<BackgroundException> {

    @Override
    public Type determine(final BackgroundException failure) {
        if(null == failure) {
            return Type.application;
        }
        for(Throwable cause : ExceptionUtils.getThrowableList(failure)) {
            if(cause instanceof TransferCanceledException) {
                return Type.skip;
            }
            if(cause instanceof LoginCanceledException) {
                return Type.login;
            }
            if(cause instanceof ConnectionCanceledException) {
                return Type.cancel;
            }
            if(cause instanceof QuotaException) {
                return Type.quota;
            }
            if(cause instanceof UnsupportedException) {
                return Type.unsupported;
            }
            if(cause instanceof LocalAccessDeniedException || cause instanceof LocalNotfoundException) {
                return Type.filesystem;
            }
            if(cause instanceof ConnectionRefusedException || cause instanceof ConnectionTimeoutException
                    || cause instanceof ResolveFailedException) {
                return Type.network;
            }
            if(cause instanceof SocketException || cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException) {
                return Type.network;
            }
        }
        return Type.application;
    }
}
