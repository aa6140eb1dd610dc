package ch.iterate.mountainduck.fileprovider;

/**
 * Implementers will assign their own structured scheme to item identifiers. The following identifiers are reserved by the system.
 */
public class NSFileProviderItemIdentifier {

    /**
     * Identifier of the root container item.
     * Its contents can be managed by providing an NSFileProviderEnumerator pointed to this identifier.
     */
    public static final String NSFileProviderRootContainerItemIdentifier = "NSFileProviderRootContainerItemIdentifier";

    /**
     * Identifier of the working set container.
     */
    public static final String NSFileProviderWorkingSetContainerItemIdentifier = "NSFileProviderWorkingSetContainerItemIdentifier";

    /**
     * Identifier of the trash container.
     */
    public static final String NSFileProviderTrashContainerItemIdentifier = "NSFileProviderTrashContainerItemIdentifier";

}
