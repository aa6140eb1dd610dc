/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a failure of a library into a {@link BackgroundException} to show to the user
 */
public abstract class AbstractExceptionMappingService<T extends Throwable> {

    public abstract BackgroundException map(T failure);

    /**
     * @return Message of the failure and its causes, each once
     */
    protected StringBuilder detail(final Throwable failure) {
        final StringBuilder buffer = new StringBuilder();
        for(Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            final String message = t.getMessage();
            if(StringUtils.isBlank(message) || buffer.indexOf(message) != -1) {
                continue;
            }
            if(buffer.length() > 0) {
                buffer.append(". ");
            }
            buffer.append(StringUtils.trim(message));
        }
        if(buffer.length() == 0) {
            buffer.append(failure.getClass().getSimpleName());
        }
        return buffer;
    }
}
