/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * Failure of a background operation with a short title (message) and a longer detail text.
 */
public class BackgroundException extends Exception {

    private final String message;
    private final String detail;
    private Path file;

    public BackgroundException() {
        this(null, (String) null, null);
    }

    /**
     * Detail taken from the cause
     */
    public BackgroundException(final Throwable cause) {
        this(null, null, cause);
    }

    public BackgroundException(final String message, final String detail) {
        this(message, detail, null);
    }

    /**
     * @param detail Failure detail
     * @param cause  Original failure
     */
    public BackgroundException(final String detail, final Throwable cause) {
        this(null, detail, cause);
    }

    public BackgroundException(final String message, final String detail, final Throwable cause) {
        super(message, cause);
        this.message = message;
        this.detail = detail;
    }

    /**
     * Title used when none is given
     */
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Unknown", "Error");
    }

    /**
     * @return Short title of the failure
     */
    @Override
    public String getMessage() {
        return null == message ? this.getDefaultMessage() : message;
    }

    /**
     * @return Detail including help text if any
     */
    public String getDetail() {
        return this.getDetail(true);
    }

    /**
     * @param help Append help text when available
     * @return Detail message or the message of the cause when no detail is set
     */
    public String getDetail(final boolean help) {
        String d = detail;
        if(null == d && null != this.getCause()) {
            final Throwable cause = this.getCause();
            d = cause instanceof BackgroundException ? ((BackgroundException) cause).getDetail(false) : cause.getMessage();
        }
        if(help) {
            final String h = this.getHelp();
            if(StringUtils.isNotBlank(h)) {
                return StringUtils.isBlank(d) ? h : String.format("%s %s", d, h);
            }
        }
        return d;
    }

    /**
     * @return Help text or null
     */
    public String getHelp() {
        return null;
    }

    /**
     * @return File the failure relates to or null
     */
    public Path getFile() {
        return file;
    }

    public BackgroundException withFile(final Path file) {
        this.file = file;
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s{message='%s', detail='%s', file=%s, cause=%s}", this.getClass().getSimpleName(),
                this.getMessage(), this.getDetail(false), file, this.getCause());
    }
}
