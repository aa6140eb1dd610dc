/*
 * Local access-denied error for mount and kext failures that keeps a numeric error code next to
 * the message, readable through getError.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

public class MountAccessDeniedException extends LocalAccessDeniedException {

    private final String detail;

    private final Integer error;

    /**
     * Derives the message from strerror of the code in the native volume library; error must not
     * be null, since it unboxes to int there.
     */
    public MountAccessDeniedException(final Integer error) {
        this(StringErrorLibrary.get().strerror(error), error);
    }

    public MountAccessDeniedException(final String detail, final Integer error) {
        super(detail);
        this.detail = detail;
        this.error = error;
    }

    public MountAccessDeniedException(final String message, final Throwable cause, final Integer error) {
        super(message, cause);
        this.detail = message;
        this.error = error;
    }

    public Integer getError() {
        return error;
    }

    /**
     * Renders, for example, MountAccessDeniedException{detail='text', error=13}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MountAccessDeniedException{");
        sb.append("detail='").append(detail).append('\'');
        sb.append(", error=").append(error);
        sb.append('}');
        return sb.toString();
    }
}
