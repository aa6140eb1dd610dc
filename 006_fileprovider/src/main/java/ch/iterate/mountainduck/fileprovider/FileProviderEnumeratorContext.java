package ch.iterate.mountainduck.fileprovider;

/**
 * Sink for one page of a directory enumeration. finish_error ends the page.
 */
public interface FileProviderEnumeratorContext {
    /**
     * @param item Filesystem item
     */
    void addItem(final NSFileProviderItem item);

    /**
     * @param pageNSData Page
     * @param error      Error
     */
    void finish_error(final NSFileProviderPage pageNSData, final NSFileProviderError error);

    /**
     * @return Suggested number of items in a enumeration page
     */
    int suggestedPageSize();
}
