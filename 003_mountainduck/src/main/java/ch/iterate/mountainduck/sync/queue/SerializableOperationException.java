package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;

import java.util.Objects;

/**
 * Failure of a sync operation in a form that can be stored and read back: the operation, the
 * failure type, the class name of the original exception, its message and its detail. Only an
 * exception built from a failure has a cause.
 */
public class SerializableOperationException extends BackgroundException {

    private final SerializableOperation operation;
    private final FailureDiagnostics.Type type;
    /**
     * Class name of the original failure
     */
    private final String clazz;

    public SerializableOperationException(final SerializableOperation operation, final BackgroundException failure) {
        // The detail is taken with getDetail(false), the same form that equals and hashCode
        // compare, so a copy rebuilt from storage matches.
        super(failure.getMessage(), failure.getDetail(false), failure);
        this.operation = operation;
        // The failure type is determined once here, so it survives storage without the cause.
        this.type = new DefaultFailureDiagnostics().determine(failure);
        // Full name of the concrete failure class, such as
        // ch.cyberduck.core.exception.NotfoundException.
        this.clazz = failure.getClass().getName();
    }

    /**
     * Rebuilt from its stored form, without cause.
     */
    public SerializableOperationException(final SerializableOperation operation, final FailureDiagnostics.Type type,
                                          final String clazz, final String message, final String detail) {
        super(message, detail);
        this.operation = operation;
        this.type = type;
        this.clazz = clazz;
    }

    public SerializableOperation getOperation() {
        return operation;
    }

    public FailureDiagnostics.Type getType() {
        return type;
    }

    /**
     * @return Original failure or null when rebuilt from its stored form
     */
    @Override
    public BackgroundException getCause() {
        // The cast holds because only the constructor taking a BackgroundException passes a cause.
        return (BackgroundException) super.getCause();
    }

    /**
     * Equal for the same operation, type, class, message and detail, whether built from a failure
     * or read back.
     */
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final SerializableOperationException that = (SerializableOperationException) o;
        // The cause is left out on purpose, so an exception read back from storage equals the one
        // that was stored.
        return Objects.equals(operation, that.operation) &&
                type == that.type &&
                Objects.equals(clazz, that.clazz) &&
                Objects.equals(this.getMessage(), that.getMessage()) &&
                Objects.equals(this.getDetail(false), that.getDetail(false));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the cause excluded.
        return Objects.hash(operation, type, clazz, this.getMessage(), this.getDetail(false));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SerializableOperationException{");
        sb.append("operation=").append(operation);
        sb.append(", type=").append(type);
        sb.append(", class='").append(clazz).append('\'');
        sb.append(", message='").append(this.getMessage()).append('\'');
        sb.append(", detail='").append(this.getDetail(false)).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
