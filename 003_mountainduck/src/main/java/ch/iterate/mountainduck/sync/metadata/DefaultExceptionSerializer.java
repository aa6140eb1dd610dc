/*
 * Converts a failed SerializableOperation and its BackgroundException into an NSDictionary and
 * back again. serialize stores a UTC RFC 1123 timestamp, the diagnosed failure type, the exception
 * class name, message and detail, and the operation as a nested dictionary. deserialize builds a
 * SerializableOperationException from these entries and does not read the timestamp.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.date.RFC1123DateFormatter;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import org.apache.commons.lang3.StringUtils;

import com.dd.plist.NSDictionary;

import java.util.TimeZone;

public class DefaultExceptionSerializer implements ExceptionSerializer<NSDictionary> {

    @Override
    public NSDictionary serialize(final SerializableOperation operation, final BackgroundException failure) {
        final NSDictionary dict = new NSDictionary();
        dict.put("timestamp", new RFC1123DateFormatter().format(System.currentTimeMillis(), TimeZone.getTimeZone("UTC")));
        dict.put("type", new DefaultFailureDiagnostics().determine(failure).name());
        dict.put("class", failure.getClass().getName());
        dict.put("message", failure.getMessage());
        dict.put("detail", failure.getDetail(false));
        dict.put("operation", new DefaultOperationSerializer().serialize(operation));
        return dict;
    }

    @Override
    public SerializableOperationException deserialize(final NSDictionary failure) {
        // A missing type defaults to application, and a missing class, message or detail defaults
        // to the empty string. An unknown type name makes valueOf throw IllegalArgumentException.
        // An absent operation entry hands null to the operation deserializer.
        return new SerializableOperationException(
                new DefaultOperationSerializer().deserialize((NSDictionary) failure.get("operation")),
                failure.containsKey("type") ? FailureDiagnostics.Type.valueOf(failure.get("type").toString()) : FailureDiagnostics.Type.application,
                failure.containsKey("class") ? failure.get("class").toString() : StringUtils.EMPTY,
                failure.containsKey("message") ? failure.get("message").toString() : StringUtils.EMPTY,
                failure.containsKey("detail") ? failure.get("detail").toString() : StringUtils.EMPTY);
    }
}
