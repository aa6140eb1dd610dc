package ch.iterate.mountainduck.sync.queue;

/**
 * Convert operations to aliases
 */
public interface OperationAliasResolver {

    /**
     * Apply alias transformation
     *
     * @param operation Operation
     */
    boolean apply(SerializableOperation operation);
}
