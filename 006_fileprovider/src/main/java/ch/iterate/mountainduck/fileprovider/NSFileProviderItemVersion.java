/*
 * Builds native item versions from strings and compares them by value. The string forms turn each
 * component into UTF-8 bytes, wrap them in NSData and pass the pair to the native initializer.
 * Equality, hashing and toString all work on the Base64 text of both components, so two distinct
 * native objects holding the same bytes compare equal.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

public abstract class NSFileProviderItemVersion extends NSObject {

    /**
     * Class-side methods reached through CLASS. An instance comes from alloc followed by the init
     * method below.
     */
    public interface _Class extends ObjCClass {
        NSFileProviderItemVersion alloc();

        /**
         * A version component denoting an item that has not been synced yet.
         *
         * @return {@link NSData}
         */
        NSData beforeFirstSyncComponent();
    }

    public static final _Class CLASS = Rococoa.createClass("NSFileProviderItemVersion", _Class.class);

    /**
     * Uses one string for both components, so "abc" yields content and metadata that both hold the
     * bytes of "abc".
     */
    public static NSFileProviderItemVersion itemVersion(final String version) {
        return itemVersion(version, version);
    }

    public static NSFileProviderItemVersion itemVersion(final String contentVersionString,
                                                        final String metaVersionString) {
        final NSData contentVersion;
        // isNotBlank rejects null, empty and whitespace-only text. Any of these falls back to "1",
        // so itemVersion(null, " ") equals itemVersion("1", "1").
        if (StringUtils.isNotBlank(contentVersionString)) {
            // Encoding to Base64 and letting NSData decode it again leaves the data holding
            // exactly the UTF-8 bytes of the string.
            contentVersion = NSData.dataWithBase64EncodedString(Base64.encodeBase64String(contentVersionString.getBytes(StandardCharsets.UTF_8)));
        }
        else {
            contentVersion = NSData.dataWithBase64EncodedString(Base64.encodeBase64String("1".getBytes(StandardCharsets.UTF_8)));
        }
        final NSData metadataVersion;
        if (StringUtils.isNotBlank(metaVersionString)) {
            metadataVersion = NSData.dataWithBase64EncodedString(Base64.encodeBase64String(metaVersionString.getBytes(StandardCharsets.UTF_8)));
        }
        else {
            metadataVersion = NSData.dataWithBase64EncodedString(Base64.encodeBase64String("1".getBytes(StandardCharsets.UTF_8)));
        }
        return itemVersion(contentVersion, metadataVersion);
    }

    public static NSFileProviderItemVersion itemVersion(final NSData contentVersion,
                                                        final NSData metadataVersion) {
        // The alloc and init pair creates a fresh native object on each call, so identical inputs
        // give separate objects that are still equal under equals.
        return CLASS.alloc().initWithContentVersion_metadataVersion(contentVersion, metadataVersion);
    }

    /**
     * Passes through the class method for the marker component of an item that has not synced yet.
     */
    public static NSData beforeFirstSyncComponent() {
        return CLASS.beforeFirstSyncComponent();
    }

    public abstract NSFileProviderItemVersion initWithContentVersion_metadataVersion(final NSData contentVersion,
                                                                                     final NSData metadataVersion);

    /**
     * A {@link NSData} containing an opaque content version identifier.
     */
    public abstract NSData contentVersion();

    /**
     * A {@link NSData} containing an opaque metadata version identifier.
     */
    public abstract NSData metadataVersion();

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final NSFileProviderItemVersion that = (NSFileProviderItemVersion) o;
        // Compares by the Base64 text of each component instead of by native identity. getClass()
        // equality also rejects subclasses.
        return Objects.equals(contentVersion().base64Encoding(), that.contentVersion().base64Encoding())
                && Objects.equals(metadataVersion().base64Encoding(), that.metadataVersion().base64Encoding());
    }

    @Override
    public int hashCode() {
        // Hashes the same two strings equals compares, so equal versions always share a hash.
        return Objects.hash(contentVersion().base64Encoding(), metadataVersion().base64Encoding());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NSFileProviderItemVersion{");
        // Prints the metadata component before the content component, both as Base64.
        sb.append("metadataVersion='").append(metadataVersion().base64Encoding()).append('\'');
        sb.append(", contentVersion='").append(contentVersion().base64Encoding()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
