package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

/**
 * Page markers are NSData values; markers built here hold base64 of UTF-8 text, either an item
 * identifier or a decimal offset.
 */
public abstract class NSFileProviderPage extends NSData {
    private static final Logger log = LogManager.getLogger(NSFileProviderPage.class.getName());

    public interface _Class extends ObjCClass {
        NSFileProviderPage alloc();
    }

    /**
     * Allocates plain NSData, viewed through this subclass binding.
     */
    private static final _Class CLASS = Rococoa.createClass("NSData", _Class.class);

    /**
     * System initial-page markers resolved as global symbols; filter checks for them by their
     * decoded text prefix.
     */
    public static final ID NSFileProviderInitialPageSortedByName = ID.getGlobal("xpcfileprovider",
            "NSFileProviderInitialPageSortedByName");

    public static final ID NSFileProviderInitialPageSortedByDate = ID.getGlobal("xpcfileprovider",
            "NSFileProviderInitialPageSortedByDate");

    /**
     * Returns a new data object initialized with the given base-64 encoded string.
     */
    public static NSFileProviderPage dataWithBase64EncodedString(final String string) {
        return CLASS.alloc().initWithBase64Encoding(string);
    }

    /**
     * Encodes an identifier so the system can pass it back as the next page; "a/b" becomes the
     * bytes of "a/b".
     */
    public static NSFileProviderPage fromItemIdentifier(final String itemIdentifier) {
        return dataWithBase64EncodedString(Base64.encodeBase64String(itemIdentifier.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Your extension must be prepared to accept from the system either an initial page marker or a page marker produced by your implementation.
     *
     * @return <code>null</code> for an initial page marker, the item identifier encoded in the page otherwise
     */
    public static String toItemIdentifier(final NSFileProviderPage inPage) {
        if(filter(inPage)) {
            return null;
        }
        return _toItemIdentifier(inPage);
    }

    /**
     * Decodes without checking for a system marker; callers go through filter first.
     */
    private static String _toItemIdentifier(final NSFileProviderPage inPage) {
        return new String(Base64.decodeBase64(inPage.base64Encoding()), StandardCharsets.UTF_8);
    }

    /**
     * @param identifier page marker being an offset into the result set
     */
    public static NSFileProviderPage fromInt(int identifier) {
        return dataWithBase64EncodedString(Base64.encodeBase64String(String.valueOf(identifier).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Your extension must be prepared to accept from the system either an initial page marker or a page marker produced by your implementation.
     *
     * @return <code>0</code> for an initial page marker, the offset encoded in the page otherwise
     */
    public static int toInt(final NSFileProviderPage inPage) {
        if(filter(inPage)) {
            return 0;
        }
        // Throws NumberFormatException if the page holds non-numeric text, such as one made by
        // fromItemIdentifier.
        return Integer.parseInt(new String(Base64.decodeBase64(inPage.base64Encoding()), StandardCharsets.UTF_8));
    }

    /**
     * True for system initial-page markers, recognised by their decoded text prefix.
     */
    private static boolean filter(final NSFileProviderPage inPage) {
        if(StringUtils.startsWith(_toItemIdentifier(inPage), "FPPageSortedByName")) {
            return true;
        }
        if(StringUtils.startsWith(_toItemIdentifier(inPage), "FPPageSortedByDate")) {
            return true;
        }
        return false;
    }

    @Override
    public abstract NSFileProviderPage initWithBase64Encoding(final String page);
}
